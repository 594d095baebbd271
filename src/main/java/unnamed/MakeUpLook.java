package unnamed;

import java.util.ArrayList;

// A look: a theme for each part, its default intensity and extra value
public class MakeUpLook {
    public String name;
    public float intensity;
    public float extraValue;
    public ArrayList<MakeUpTheme> themes = new ArrayList<MakeUpTheme>();
}
