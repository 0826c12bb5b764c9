/*
 * Runs the games, download, points, about and full-screen profile photo screens in Robolectric,
 * with the Downloads shadow answering every download-manager query the app makes. The one test
 * works through a fixed sequence of steps. For each game it opens the download screen and checks
 * its texts, the stored download id and the enqueued URL, and waits for progress. It then cancels,
 * lets a download fail or vanish, and opens an already finished download from its stored content
 * URI. Last, it visits the remaining menu screens and checks that the profile photo shows full
 * screen. The shadow's static status and queries fields are shared with the test, which sets one
 * and reads the other.
 */
package com.brivivex.meotalk.jobs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivivex.meotalk.Activity.AboutActivity;
import com.brivivex.meotalk.Activity.ChatAppPointsActivity;
import com.brivivex.meotalk.Activity.DownloadActivity;
import com.brivivex.meotalk.Activity.FullscreenImageActivity;
import com.brivivex.meotalk.Activity.GEPointsActivity;
import com.brivivex.meotalk.Activity.GamesActivity;
import com.brivivex.meotalk.Activity.MainActivity;
import com.brivivex.meotalk.Global.PFManager;
import com.brivivex.meotalk.R;
import com.brivivex.meotalk.server.Peer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static com.brivivex.meotalk.jobs.Jobs.await;
import static com.brivivex.meotalk.jobs.Jobs.click;
import static com.brivivex.meotalk.jobs.Jobs.more;
import static com.brivivex.meotalk.jobs.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the shadow here makes every DownloadManager query the app runs during these tests go
 * through Downloads.query.
 */
@Config(shadows = OtherScreensJobTest.Downloads.class)
public class OtherScreensJobTest extends JobBase {

    /**
     * The system's download manager, answering as for a download half done in the status set (none: removed from
     * its list); its answers take a while, as IPC does.
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /**
         * The test writes status, and query puts it in the status column; 0 means no row. queries
         * counts answered queries so the test can see whether the screen still polls. Being
         * volatile, a change made by the test is seen by whatever thread calls query.
         */
        static volatile int status = DownloadManager.STATUS_RUNNING, queries;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            try {
                // On interrupt the sleep ends early, and the query still builds and returns its
                // cursor.
                Thread.sleep(50);
            } catch (InterruptedException leaving) {
                // the screen stops tracking
            }
            // The columns are status, bytes so far and total bytes; the row's 50 of 100 is what
            // the screen later shows as "50%".
            MatrixCursor running = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            // With status 0 the cursor has no rows, as for a download removed from the system's
            // list.
            if (status != 0) running.addRow(new Object[]{status, 50, 100});
            // Counted for empty cursors too, so polling is detected whatever the status.
            queries++;
            return running;
        }
    }

    /**
     * Taps a button on the current screen and waits up to 2000 ms for a screen of the given class,
     * which it returns.
     */
    private <T extends Activity> T back(int button, Class<T> to) {
        click(host.current(), button);
        return await(host, to, 2000);
    }

    @Test
    public void gamesPointsAboutAndFullScreenProfilePhoto() throws Exception {
        // The avatar is a 120×80 JPEG uploaded before login, so the full-screen photo can later be
        // recognised by its width of 120.
        Peer me = new Peer();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        Peer.upload(Peer.CHAT + "user/updateAvatar?token=" + me.token, jpg.toByteArray());
        MainActivity main = Jobs.launchLoggedIn(host, me, MainActivity.class);

        GamesActivity games = more(host, R.id.More_Layout_Games, GamesActivity.class);
        DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String game : new String[]{"Dare2Run", "Slota7"}) {
            click(games, game.equals("Slota7") ? R.id.Games_Layout_Slota7 : R.id.Games_Layout_Dare2Run);
            DownloadActivity download = await(host, DownloadActivity.class, 2000);
            String url = "https://service.example/app/apk/" + game + ".apk";
            assertEquals(game + " Download|Download " + game + " game apk|" + url, text(download, R.id.Download_Txt_Title)
                    + "|" + text(download, R.id.Download_Txt_FileName) + "|" + text(download, R.id.Download_Txt_Url));
            // The screen stores the download id in preferences under the apk file name; a missing
            // entry would give -1, and no request would be found for it.
            long id = PFManager.getLong(game + ".apk", -1);
            assertEquals(url, shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());
            // The percentage comes from the shadow's 50 of 100 bytes.
            assertTrue(host.runUntil(() -> text(download, R.id.Download_Txt_Percentage).equals("50%"), 2000));
            back(R.id.Download_Btn_Back, GamesActivity.class);
        }
        // Back from another screen, the download is tracked again and its button cancels it.
        click(games, R.id.Games_Layout_Dare2Run);
        DownloadActivity dare = await(host, DownloadActivity.class, 2000);
        // About is started on top of the download screen, and leaving it resumes the download
        // screen, so the cancel tap below reaches a screen that has been paused and resumed.
        host.start(new Intent(dare, AboutActivity.class));
        back(R.id.About_Btn_Back, DownloadActivity.class);
        click(dare, R.id.Download_Btn_Cancel);
        // Cancelling clears the stored id back to -1.
        assertEquals(-1L, PFManager.getLong("Dare2Run.apk", -1L));
        // A download that fails, or that the user removes from the system's list, is tracked no more.
        for (int status : new int[]{DownloadManager.STATUS_FAILED, 0}) {
            // First a failed download, then one with no row at all; each round taps the same
            // button and then waits for the stored id to read -1 again.
            Downloads.status = status;
            click(dare, R.id.Download_Btn_Cancel);
            assertTrue(host.runUntil(() -> PFManager.getLong("Dare2Run.apk", -1L) == -1L, 2000));
            // Unchanged counts over 300 ms show that the screen has stopped querying once it saw
            // the status.
            int queries = Downloads.queries;
            host.run(300);
            assertEquals(queries, Downloads.queries);
        }
        back(R.id.Download_Btn_Back, GamesActivity.class);
        // With no stored id but a content URI stored under the apk URL, tapping Slota7 keeps the
        // games screen and hands that URI to an outside app, which is recorded last in
        // host.external.
        PFManager.setLong("Slota7.apk", -1L);
        PFManager.setString("https://service.example/app/apk/Slota7.apk", "content://downloads/all_downloads/7");
        click(games, R.id.Games_Layout_Slota7);
        await(host, GamesActivity.class, 2000);
        assertEquals("content://downloads/all_downloads/7", host.external.get(host.external.size() - 1).getDataString());
        back(R.id.Games_Btn_Back, MainActivity.class);
        // Each points screen is opened from the More tab and left with its own back button,
        // returning to the main screen.
        more(host, R.id.More_Layout_GEPoints, GEPointsActivity.class);
        back(R.id.GEPoints_Btn_Back, MainActivity.class);
        more(host, R.id.More_Layout_MEOPoints, ChatAppPointsActivity.class);
        back(R.id.FragChatPoints_Btn_Back, MainActivity.class);
        AboutActivity about = more(host, R.id.More_Layout_About, AboutActivity.class);
        // Name and version are joined by a space.
        assertEquals("MeoTalk 1.0", text(about, R.id.About_Txt_AppName) + " " + text(about, R.id.About_Txt_Version));
        back(R.id.About_Btn_Back, MainActivity.class);

        click(main, R.id.Main_Tabbar_MeLayout);
        // The Me tab builds its layout later, so the profile image view is waited for before it is
        // tapped.
        host.runUntil(() -> main.findViewById(R.id.Me_Img_Profile) != null, 2000);
        click(main, R.id.Me_Img_Profile);
        // The full-screen screen's first content child is the image view; only the width of the
        // decoded bitmap is compared against the uploaded JPEG.
        ViewGroup content = await(host, FullscreenImageActivity.class, 2000).findViewById(android.R.id.content);
        ImageView photo = (ImageView) content.getChildAt(0);
        assertTrue(host.runUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120, 3000));
    }
}
