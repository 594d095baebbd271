package unnamed;

import java.util.ArrayList;

// 一套妆容：各部位的主题，默认强度和extra值
public class MakeUpLook {
    public String name;
    public float intensity;
    public float extraValue;
    public ArrayList<MakeUpTheme> themes = new ArrayList<MakeUpTheme>();
}
