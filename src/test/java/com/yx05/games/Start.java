package com.yx05.games;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric and plays the web page. It reads plugin
 * calls, one JSON line each ({"pluginId", "methodName", "options"}, or {"wait": ms} to let events
 * come in), from the file named by -Dcalls, posts each to the bridge and prints every script that
 * comes back to the page, in order. Run as the README says; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(new Intent(Intent.ACTION_MAIN), script -> System.out.println("<- " + script));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            System.out.println("-> " + line);
            if (call.has("wait")) {
                host.pump(script -> false, call.getLong("wait"));
            } else {
                JSONObject options = call.optJSONObject("options");
                String method = call.getString("methodName");
                String optionsText = options == null ? "{}" : options.toString();
                // addListener has no reply; its events come later.
                if (method.equals("addListener")) host.send(call.getString("pluginId"), method, optionsText);
                else host.call(call.getString("pluginId"), method, optionsText);
            }
        }
        host.pump(script -> false, 1000);
    }
}
