/*
 * Checks paid media. PhotoPointActivity and MoviePointActivity are opened with a media api_key and
 * check_type, spend points from the signed-in account, then load the photo or set the video URI.
 * With too few points they show a buy panel instead and request nothing. A failed or non-JSON
 * reply to the point check finishes the screen and opens ErrorActivity. Points are read back from
 * the stub's first account, which setPoints("100001", ...) shows is the signed-in one.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.test.core.app.ApplicationProvider;

import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A photo or movie opened with points. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPointActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
    }

    /**
     * The stub keeps accounts as string maps, so the balance comes back as text such as "47".
     */
    private static String points() {
        return BackendStub.accounts().get(0).get("points");
    }

    private static boolean buyPanelShown(Activity a) {
        return a.findViewById(R.id.layout_root_include_buy_point).getVisibility() == View.VISIBLE;
    }

    /** Settles until the image view holds a bitmap (loaded on a thread of its own), or 5 s pass. */
    private static boolean photoShown(Activity a) {
        ImageView image = a.findViewById(R.id.image_view);
        // Image loading runs on its own thread, so settling repeats until the view holds a bitmap
        // or five seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !(image.getDrawable() instanceof BitmapDrawable)
                && System.currentTimeMillis() < end; ) {
            AppRunner.settle();
        }
        // Rechecking after the loop counts a bitmap that arrived during the final settle.
        return image.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void profilePhotoLoadsWithEnoughPoints() {
        // The photo tests pass check_type "2" and the movie tests pass "11".
        Activity photo = AppRunner.open(new Intent(context, PhotoPointActivity.class)
                .putExtra("api_key", "pppk1003").putExtra("check_type", "2"));
        assertTrue(photoShown(photo));
        assertEquals("pppk1003", BackendStub.lastParams("api_photo").get("api_key"));
        // The progress icon must be gone once the bitmap is shown.
        assertEquals(View.GONE, photo.findViewById(R.id.progress_icon).getVisibility());
        // The account starts at 50 points and a photo costs 3, so 50 - 3 = 47.
        assertEquals("47", points());
        assertFalse(buyPanelShown(photo));

        // A second look at the same photo is served from the image cache, not downloaded again.
        Map<String, String> downloaded = BackendStub.lastParams("api_photo");
        photo = AppRunner.open(new Intent(context, PhotoPointActivity.class)
                .putExtra("api_key", "pppk1003").putExtra("check_type", "2"));
        assertTrue(photoShown(photo));
        assertSame(downloaded, BackendStub.lastParams("api_photo"));
    }

    @Test
    public void movieUrlIsSetWithEnoughPoints() {
        Activity movie = AppRunner.open(new Intent(context, MoviePointActivity.class)
                .putExtra("api_key", "gmpk1005_0").putExtra("check_type", "11"));
        // The stand-in names the media server by its IPv4 address over http.
        assertEquals("https://app-server.example/movie/gmpk1005_0.mp4",
                shadowOf((VideoView) movie.findViewById(R.id.video)).getVideoURIString());
        // A movie costs 10 points, so 50 - 10 = 40.
        assertEquals("40", points());
    }

    @Test
    public void tooFewPointsOfferPointsAndOtherFailuresShowTheErrorScreen() {
        // 2 points is less than the photo's 3, so the buy panel shows and api_photo is never
        // called.
        BackendStub.setPoints("100001", 2);
        Activity photo = AppRunner.open(new Intent(context, PhotoPointActivity.class)
                .putExtra("api_key", "pppk1007").putExtra("check_type", "2"));
        assertTrue(buyPanelShown(photo));
        // lastParams gives an empty map for an action that has no recorded request since the
        // reset.
        assertTrue(BackendStub.lastParams("api_photo").isEmpty());
        // The buy button hides the panel and starts PointActivity.
        AppRunner.click(photo, R.id.button_point_exe);
        assertFalse(buyPanelShown(photo));
        assertEquals(PointActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());

        // 9 points is one short of the movie's 10, so no video URI is set.
        BackendStub.setPoints("100001", 9);
        Intent intent = new Intent(context, MoviePointActivity.class).putExtra("api_key", "gmpk1005_0").putExtra("check_type", "11");
        Activity movie = AppRunner.open(intent);
        assertTrue(buyPanelShown(movie));
        assertNull(shadowOf((VideoView) movie.findViewById(R.id.video)).getVideoURIString());
        // Closing the panel starts nothing, and the balance stays at 9 because nothing was spent.
        AppRunner.click(movie, R.id.button_point_close);
        assertFalse(buyPanelShown(movie));
        assertNull(shadowOf(movie).getNextStartedActivity());
        assertEquals("9", points());

        // A failed movie check finishes the screen and opens ErrorActivity; the next steps do the
        // same for api_point_check on the photo screen.
        BackendStub.failNext("api_movie_check");
        movie = AppRunner.open(intent);
        assertFalse(buyPanelShown(movie));
        assertTrue(movie.isFinishing());
        assertEquals(ErrorActivity.class.getName(), shadowOf(movie).getNextStartedActivity().getComponent().getClassName());
        BackendStub.failNext("api_point_check");
        photo = AppRunner.open(new Intent(context, PhotoPointActivity.class).putExtra("api_key", "pppk1007").putExtra("check_type", "2"));
        assertTrue(photo.isFinishing());
        assertEquals(ErrorActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());

        // A reply that is not JSON at all (an HTML page) is a failure too: no playback, no photo.
        BackendStub.pageNext("api_movie_check");
        movie = AppRunner.open(intent);
        assertEquals(ErrorActivity.class.getName(), shadowOf(movie).getNextStartedActivity().getComponent().getClassName());
        BackendStub.pageNext("api_point_check");
        photo = AppRunner.open(new Intent(context, PhotoPointActivity.class).putExtra("api_key", "pppk1007").putExtra("check_type", "2"));
        assertEquals(ErrorActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
        // Across all these failures api_photo was never requested, so no photo download ran.
        assertTrue(BackendStub.lastParams("api_photo").isEmpty());
    }
}
