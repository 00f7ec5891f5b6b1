/*
 * Loads a JSON array of server entries from an app asset and turns each entry's host into a URL on
 * port 80. getURLList reads the whole asset through readFileFromAssets and then parses it. Any
 * failure is swallowed, so callers always get a list, which may be partial or empty.
 */
package com.vector.minify.internettestutils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssertManager {
    public static List<URL> getURLList(Context activity, String assetName) {
        final List<URL> serverList = new ArrayList<>();

        try {
            String jsonArrayStr = readFileFromAssets(assetName, activity);
            JSONArray jsonArray = new JSONArray(jsonArrayStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String host = jsonObject.getString("host");
                // Each host needs its protocol, or new URL throws. The loop then stops there and
                // keeps only the entries added before it.
                serverList.add(new URL(host + ":80/"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return serverList;
    }

    public static String readFileFromAssets(String pFileName, Context activity) throws Exception {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(activity.getAssets().open(pFileName)));

        // do reading, usually loop until end of file reading
        String mLine = "";
        try {
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so the parsed JSON must not rely on line
                // breaks.
                mLine += line;
            }
        } catch (EOFException e) {
        } finally {
            reader.close();
        }
        return mLine;
    }
}
