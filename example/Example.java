// The start. The uni-app runtime is not served, so this plays its part: it finds the module through
// the plug-in's registration (assets/dcloud_uniplugins.json), calls the module's @UniJSMethod methods
// by name with the JSON arguments of the input file, and prints every callback's payload and every
// return value, one line each. Under Robolectric it plays the phone too (standin.Phone), with the
// locks in range that the input file describes. Run: mvn -q test -Pexample -Dinput=example/dh.json
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LifangLock;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The path comes from the system property "input", and a run without that property fails
        // at Paths.get. The file must be a JSON object with "dh", "lifang" and "calls" arrays,
        // because a missing array gives null and the loops below would throw.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("input"))),
                StandardCharsets.UTF_8));
        Phone phone = new Phone();
        for (JSONObject lock : input.getJSONArray("dh").toJavaList(JSONObject.class)) {
            // fastjson's getIntValue gives 0 when "rssi" is absent, so such a lock is heard with
            // rssi 0.
            phone.advertise(lock.getString("address"), lock.getString("name"), lock.getIntValue("rssi"), new byte[]{2, 1, 6});
        }
        for (JSONObject lock : input.getJSONArray("lifang").toJavaList(JSONObject.class)) {
            // The instance is not kept here, because its constructor registers it with the phone.
            // The lock advertises there and is hooked in as the device's connection interceptor.
            // Its "id" and "password" are hex strings.
            new LifangLock(phone, lock.getString("address"), lock.getString("name"), lock.getString("id"),
                    lock.getString("password"), lock.getIntValue("rssi"), true);
        }

        JSONObject plugin;
        try (InputStream in = phone.app.getAssets().open("dcloud_uniplugins.json")) {
            // Only the first plugin of the first nativePlugins entry is loaded, however many the
            // registration lists.
            plugin = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        }
        // The registered class needs a public no-argument constructor and must extend UniModule.
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        // This is set before any call, because the module gets its Android context through it.
        module.mUniSDKInstance = new UniSDKInstance(phone.app);
        System.out.println("module " + plugin.getString("name") + ": " + module.getClass().getName());

        for (JSONObject call : input.getJSONArray("calls").toJavaList(JSONObject.class)) {
            if (call.containsKey("wait")) {
                // Time passes in 10 ms steps, so a wait of 25 runs steps at 0, 10 and 20 and lets
                // 30 ms pass.
                phone.pass(call.getLongValue("wait"));
                continue;
            }
            Method method = null;
            // getMethods includes inherited public methods. With overloads, the last annotated
            // match wins. A name with no annotated match leaves method null, and the run stops at
            // getParameterCount.
            for (Method candidate : module.getClass().getMethods()) {
                if (candidate.getName().equals(call.getString("method")) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                    method = candidate;
                }
            }
            // Arguments are matched by position, and every parameter needs one. A method with
            // parameters but no "args" fails on the first lookup.
            JSONArray args = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            Object[] values = new Object[method.getParameterCount()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // A callback parameter takes a string that only labels its printed lines. For
                // example, with args ["a1", "onOpen"] for (String, UniJSCallback), "a1" is passed
                // and answers print as "onOpen: …". Other values are converted by fastjson to the
                // parameter's type.
                values[i] = type == UniJSCallback.class ? printer(args.getString(i)) : args.getObject(i, type);
            }
            // The call runs on the test thread, whatever uiThread says. An exception it throws
            // comes back wrapped in InvocationTargetException and ends the run.
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                // A null result prints as "null".
                System.out.println(method.getName() + " returned " + JSON.toJSONString(result));
            }
        }
    }

    private static UniJSCallback printer(String name) {
        // The callback keeps no state, so it prints every answer, not just the first.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + ": " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Kept-alive answers print exactly like single ones, so the output does not tell
                // them apart.
                invoke(data);
            }
        };
    }
}
