/*
 * Robolectric tests at xhdpi check that the link layout views, a double body and six footers, size
 * their inflated children by the static TPhotoComposeInfo.scale. Because the scale is static, each
 * test sets its own, and resetScale puts it back to 1.0 after every test so none leaks into
 * another.
 */
package com.calmedex.activity.link.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmedex.ResourceOnlineLibrary.compose.TPhotoComposeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class LinkViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetScale() {
        TPhotoComposeInfo.scale = 1.0F;
    }

    @Test
    public void bodyDouble2ScalesItsChildrenAndOffsetsByScale() {
        // At 1.5 the body's frame is 930, which equals the original 310 times 1.5 times xhdpi's
        // density of 2.
        TPhotoComposeInfo.scale = 1.5F;
        LinkBodyDouble2 body = new LinkBodyDouble2(context);

        assertSame(body.findViewById(R.id.imageView1), body.subImage1());
        assertSame(body.findViewById(R.id.imageView2), body.subImage2());
        ViewGroup inflated = (ViewGroup) body.getChildAt(0);
        assertEquals(930, inflated.getLayoutParams().width);
        assertEquals(930, inflated.getLayoutParams().height);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) body.subImage1().getLayoutParams();
        assertEquals(900, lp.width);
        assertEquals(441, lp.height);
        assertEquals(15, lp.topMargin);
        assertEquals(18F, body.subOffsetY(), 0.001F);
        // This body has no time label.
        assertNull(body.subTimeLabel());
        assertEquals(310, body.getOriWidth());
        assertEquals(310, body.getOriHeight());
    }

    @Test
    public void footersShowTheirAssetAtTheComposeScale() {
        // At 0.5 the scale cancels xhdpi's density of 2, so each frame's laid-out size equals its
        // original size.
        TPhotoComposeInfo.scale = 0.5F;
        List<LinkBaseView> footers = Arrays.asList(new LinkFooter1(context), new LinkFooter2(context),
                new LinkFooter3(context), new LinkFooter4(context), new LinkFooter5(context), new LinkFooter6(context));
        int[] heights = {60, 75, 69, 97, 57, 97};
        for (int i = 0; i < footers.size(); i++) {
            LinkBaseView footer = footers.get(i);
            assertEquals(320, footer.getOriWidth());
            assertEquals(heights[i], footer.getOriHeight());
            ViewGroup frame = (ViewGroup) footer.getChildAt(0);
            assertEquals(320, frame.getLayoutParams().width);
            assertEquals(heights[i], frame.getLayoutParams().height);
            // Footer 2 shows a dark grey split view instead of an image, so its image checks are
            // skipped.
            if (i == 2) {
                ColorDrawable split = (ColorDrawable) footer.findViewById(R.id.splitView).getBackground();
                assertEquals(Color.rgb(51, 51, 51), split.getColor());
                continue;
            }
            ImageView image = (ImageView) frame.getChildAt(0);
            assertEquals(320, image.getLayoutParams().width);
            BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
            // The bitmap is 160 wide inside a 320-wide view, and a non-zero middle pixel shows the
            // asset was drawn.
            assertEquals(160, shown.getBitmap().getWidth());
            assertTrue(shown.getBitmap().getPixel(80, shown.getBitmap().getHeight() / 2) != 0);
        }
    }
}
