/*
 * Direction for ctrlHT; the tests pass UP or DOWN.
 */
package cn.com.milevia.rfBleService;

public enum HTAction {UP, DOWN}
