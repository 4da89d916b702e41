/*
 * Holds small helpers shared by the screens: toasts posted to the main thread, random ids, and
 * reads and writes to one private preferences file. Saved programs are stored as one JSON string
 * per device type. saveSmart reads that list through getSmartList, replaces or appends one entry,
 * and writes the whole array back.
 */
package com.lorlarel.smartcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorlarel.smartcontrol.model.SmartInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toasts, ids and what the app keeps in SharedPreferences: the type-99 calibration and the saved
 * programs, a JSON array of {sid, smartName, msg} for each device type.
 */
public class Tools {

    /**
     * Every read and write here uses this one private file, named "smartcontrol".
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("smartcontrol", Context.MODE_PRIVATE);
    }

    /**
     * Posted to the main thread, since the page's thread calls it too.
     */
    public static void showAlert3(final Context context, final String msg) {
        // The Handler lets callers on any thread show a toast; the toast appears only once the
        // main looper runs the posted task.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getIdentity() {
        // A new random UUID string on each call.
        return UUID.randomUUID().toString();
    }

    public static int getleftchange99(Context context) {
        // 0 when no calibration has been saved.
        return prefs(context).getInt("leftchange99", 0);
    }

    public static int getrightchange99(Context context) {
        return prefs(context).getInt("rightchange99", 0);
    }

    public static List<SmartInfo> getSmartList(Context context, String devType) {
        List<SmartInfo> list = new ArrayList<>();
        try {
            // The key is "smart" plus the type, e.g. "smart99"; when nothing is saved yet, "[]"
            // yields an empty list.
            JSONArray array = new JSONArray(prefs(context).getString("smart" + devType, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                SmartInfo smartInfo = new SmartInfo();
                smartInfo.setSid(object.getString("sid"));
                smartInfo.setSmartName(object.getString("smartName"));
                smartInfo.setMsg(object.getString("msg"));
                list.add(smartInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A program with the sid of a saved one replaces it in place; a new sid is appended.
     */
    public static void saveSmart(Context context, SmartInfo smartInfo, String devType) {
        List<SmartInfo> list = getSmartList(context, devType);
        int index = list.size();
        // No break, so when several entries share the sid, the last of them is replaced; with no
        // match, index stays at size and the program is appended.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSid().equals(smartInfo.getSid())) {
                index = i;
            }
        }
        if (index == list.size()) {
            list.add(smartInfo);
        } else {
            list.set(index, smartInfo);
        }
        // The whole list is rewritten, not just the changed entry.
        JSONArray array = new JSONArray();
        try {
            for (SmartInfo saved : list) {
                array.put(new JSONObject().put("sid", saved.getSid())
                        .put("smartName", saved.getSmartName()).put("msg", saved.getMsg()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once, so a following getSmartList already
        // sees the change while the disk write finishes later.
        prefs(context).edit().putString("smart" + devType, array.toString()).apply();
    }
}
