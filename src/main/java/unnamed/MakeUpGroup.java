package unnamed;

import java.util.ArrayList;

// A group of looks
public class MakeUpGroup {
    public String name;
    public ArrayList<MakeUpLook> looks = new ArrayList<MakeUpLook>();
}
