package unnamed;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of the caption library: its id, its name and its captions.
 */
public class ZiMuType {
    public int typeId;
    public String name;
    public List<TZiMuResInfo> items = new ArrayList<TZiMuResInfo>();
}
