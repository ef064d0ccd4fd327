/*
 * Turns a JSON array text into a list of theme records, each with an id, a name, two colour
 * strings and an author. parseList walks the array and hands each object element to parseObject,
 * which fills a fresh NewTheme with defaults for absent keys.
 */
package com.fenrora.adisk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTheme implements Parcelable {
    public int id;
    public String name;
    public String colorA;
    public String colorB;
    public String author;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static ArrayList<NewTheme> parseList(String json) {
        ArrayList<NewTheme> res = new ArrayList<>();
        try {
            // A text that is not a JSON array throws here, and the catch then returns the list
            // still empty.
            JSONArray themesJson = new JSONArray(json);
            for (int i = 0; i < themesJson.length(); i++) {
                // An element that is not a JSON object gives null and is skipped, so the list can
                // be shorter than the array.
                JSONObject obj = themesJson.optJSONObject(i);
                if (obj != null) {
                    res.add(parseObject(obj));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    public static NewTheme parseObject(JSONObject obj) {
        NewTheme theme = new NewTheme();
        // A missing key gives 0 for id and an empty string for each text field rather than null.
        theme.id = obj.optInt("id");
        theme.name = obj.optString("name");
        theme.colorA = obj.optString("colorA");
        theme.colorB = obj.optString("colorB");
        theme.author = obj.optString("author");
        return theme;
    }
}
