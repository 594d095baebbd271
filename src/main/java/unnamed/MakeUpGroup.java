package unnamed;

import java.util.ArrayList;

// 妆容分组
public class MakeUpGroup {
    public String name;
    public ArrayList<MakeUpLook> looks = new ArrayList<MakeUpLook>();
}
