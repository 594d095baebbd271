/*
 * getGroups reads the file once, under the singleton's lock, and keeps the list. getLooks only
 * searches that kept list. It gives null for a name it does not know, and also before any
 * getGroups call has succeeded.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The look groups and their looks, read from assets/makeup/looks.txt, one entry a line: "group
 * NAME" starts a group, "look NAME INTENSITY EXTRA PART:#COLOUR ..." is a look of the current
 * group, and a line starting with # is a comment.
 */
public class MakeUpGroupManager {
    private static final String DATA_FILE = "makeup/looks.txt";
    private static MakeUpGroupManager instance;

    private ArrayList<MakeUpGroup> groups;

    public static synchronized MakeUpGroupManager getInstance() {
        if (instance == null) {
            instance = new MakeUpGroupManager();
        }
        return instance;
    }

    public synchronized ArrayList<MakeUpGroup> getGroups(Context context) {
        if (groups == null) {
            try {
                groups = load(context);
            } catch (IOException e) {
                Log.e("MakeUpGroupManager", "cannot read " + DATA_FILE, e);
                // The failure is not stored, so the next getGroups call tries the file again.
                return new ArrayList<MakeUpGroup>();
            }
        }
        return groups;
    }

    public synchronized ArrayList<MakeUpLook> getLooks(String groupName) {
        // getLooks never triggers the load; call getGroups first.
        if (groups != null) {
            for (MakeUpGroup group : groups) {
                if (group.name.equals(groupName)) {
                    return group.looks;
                }
            }
        }
        return null;
    }

    private ArrayList<MakeUpGroup> load(Context context) throws IOException {
        ArrayList<MakeUpGroup> result = new ArrayList<MakeUpGroup>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_FILE), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line gives [""] and a "#" line starts with neither keyword, so both are
                // skipped. For example, "look Rose 0.6 0.3 LIP:#C04050 BLUSH:#E08080" gives
                // intensity 0.6, extra value 0.3 and two themes.
                String[] fields = line.trim().split("\\s+");
                if (fields[0].equals("group")) {
                    MakeUpGroup group = new MakeUpGroup();
                    group.name = fields[1];
                    result.add(group);
                } else if (fields[0].equals("look")) {
                    MakeUpLook look = new MakeUpLook();
                    look.name = fields[1];
                    look.intensity = Float.parseFloat(fields[2]);
                    look.extraValue = Float.parseFloat(fields[3]);
                    for (int k = 4; k < fields.length; k++) {
                        String[] theme = fields[k].split(":");
                        // The part must match an enum constant exactly, or valueOf throws;
                        // parseColor also throws on a bad colour. These unchecked exceptions, and
                        // missing fields, are not caught by getGroups.
                        look.themes.add(new MakeUpTheme(MakeUpPart.valueOf(theme[0]), Color.parseColor(theme[1])));
                    }
                    // A look line before any group line makes this get(-1) and throws.
                    result.get(result.size() - 1).looks.add(look);
                }
            }
        } finally {
            // Closed even when a line fails to parse.
            reader.close();
        }
        return result;
    }
}
