/*
 * Robolectric tests of the rules beneath the document screens. They cover filtering by folder,
 * group, labels and text, and how folder and label choices change a document's roles and group.
 * They also cover mapping a crop back through each EXIF rotation, closing photo streams, and
 * laying images out as PDF pages. Results are compared as sorted id sets, as text taken from the
 * log, or as strings pulled out of the written PDF with regular expressions. A fresh StandIn is
 * started around each test.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.details;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.server;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorvovex.docsafe.services.provider.PdfCreator;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.docsafe.ui.services.OfflineSyncingService;
import com.dorvovex.ent.docsafe.R;
import com.edmodo.cropper.cropwindow.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import unnamed.Document;
import unnamed.DocumentListAdapter;
import unnamed.SafeModel;

/** The rules the document jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocumentRulesTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    @After
    public void stopStandIn() {
        StandIn.stop();
    }

    private static Set<String> ids(List<Document> documents) {
        // A TreeSet makes the comparison ignore order and duplicates in the filtered list.
        Set<String> ids = new TreeSet<>();
        documents.forEach(document -> ids.add(document.getId()));
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test
    public void documentsAreFilteredByFolderGroupEveryLabelAndText() throws Exception {
        StandIn.appLogin();
        SafeModel model = StandIn.loadSession();
        assertEquals(set("doc-statement-2023", "doc-statement-2024"), ids(model.filterDocuments("fld-health", null, null)));
        assertEquals(set("doc-note-tax", "doc-invoice"), ids(model.filterDocuments("INBOX", null, null)));
        assertEquals(set("doc-policy"), ids(model.filterDocuments("fld-insurance", "grp-car", null)));
        // Every given label must be present: lbl-tax alone matches two documents, lbl-tax together
        // with lbl-favorite matches none.
        assertEquals(set("doc-note-tax", "doc-statement-2024"), ids(model.filterDocuments("ALL_DOCUMENTS", null, Arrays.asList("lbl-tax"))));
        assertEquals(set(), ids(model.filterDocuments("ALL_DOCUMENTS", null, Arrays.asList("lbl-tax", "lbl-favorite"))));
        // Folder and label combine: of the two health statements only the 2024 one carries
        // lbl-tax.
        assertEquals(set("doc-statement-2024"), ids(model.filterDocuments("fld-health", null, Arrays.asList("lbl-tax"))));

        // The text is looked for in file name, sender and title, ignoring case; a blank text shows all.
        DocumentListActivity list = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
        DocumentListAdapter adapter = new DocumentListAdapter(list, new RecyclerView(list));
        adapter.setDocuments(model.filterDocuments("ALL_DOCUMENTS", null, null));
        // Each case is the query, a space, then the expected count; splitting at the last space
        // lets a query hold spaces, so "  6" searches " ", a blank query, and expects all six.
        for (String search : new String[] {"KASSE 2", "invoice-march 1", "insurance POLICY 1", "  6", "nothing 0"}) {
            adapter.filterDocuments(search.substring(0, search.lastIndexOf(' ')));
            assertEquals(search, search.substring(search.lastIndexOf(' ') + 1), String.valueOf(adapter.getItemCount()));
        }
    }

    @Test
    public void folderAndLabelChoicesChangeTheAccessorRoles() throws Exception {
        StandIn.appLogin();
        DocumentDetailActivity receipt = details("doc-receipt").get();
        // Into the inbox only the folder is removed; out of it nothing is.
        receipt.onFolderSelected("INBOX", null);
        // Polled because the change reaches the StandIn through background work.
        await(() -> server("doc-receipt").getRoleIds().isEmpty());
        await(() -> receipt.getString(R.string.folders_inbox_documents_title).equals(text(receipt, R.id.document_folder)));
        receipt.onFolderSelected("fld-insurance", "grp-car");
        await(() -> "grp-car".equals(server("doc-receipt").getGroupId()));
        // Leaving the inbox adds the folder as a role, while the group is set in groupId and not
        // among the roles.
        assertEquals(Arrays.asList("fld-insurance"), server("doc-receipt").getRoleIds());
        // The folder of its group: the group is left, the folder stays.
        receipt.onFolderSelected("fld-insurance", null);
        await(() -> server("doc-receipt").getGroupId() == null);
        // Checked on the screen's own document as well as on the StandIn; both keep the folder.
        assertEquals(Arrays.asList("fld-insurance"), receipt.document.getRoleIds());
        assertEquals(Arrays.asList("fld-insurance"), server("doc-receipt").getRoleIds());
        // The favourite label changes what is offline, so the offline sync runs.
        shadowOf(application).clearStartedServices();
        receipt.onLabelsSelected(Arrays.asList("lbl-favorite"));
        await(() -> shadowOf(application).peekNextStartedService() != null);
        assertEquals(OfflineSyncingService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("fld-insurance", "lbl-favorite"), server("doc-receipt").getRoleIds());
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // A blank RGB image: only its size and the JPEG format matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** A photo stored at the size with the EXIF orientation, cropped as the user does: corner dragged in, OK, OK. */
    private String crop(int width, int height, int orientation) throws Exception {
        File photo = jpeg(File.createTempFile("dss_", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)), width, height);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes writes the orientation into the file, so the crop screen reads it when
        // loading the photo.
        exif.saveAttributes();
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class,
                new Intent(application, CropActivity.class).setData(StandIn.get(FileUtils.class).getUriForFile(photo))).setup().get();
        ViewGroup cropView = (ViewGroup) cropper.findViewById(R.id.crop_view);
        // The overlay is taken as the crop view's second child; the cast fails if that layout
        // changes.
        CropOverlayView overlay = (CropOverlayView) cropView.getChildAt(1);
        // The touch starts on the crop window's top-left corner, as the library's edges report it.
        float x = Edge.LEFT.getCoordinate();
        float y = Edge.TOP.getCoordinate();
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Dragging that corner 40 right and 15 down shrinks the window from its top-left.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 40, y + 15, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 40, y + 15, 0));
        // The log is cleared so that the rectangle read below comes from this crop and not from an
        // earlier one.
        ShadowLog.clear();
        shadowOf(cropper).clickMenuItem(R.id.menu_ok);
        shadowOf(cropper).clickMenuItem(R.id.menu_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // Bounds only: the saved image's size is read without decoding its pixels.
        saved.inJustDecodeBounds = true;
        try (InputStream in = cropper.getContentResolver().openInputStream(shadowOf(cropper).getResultIntent().getData())) {
            BitmapFactory.decodeStream(in, null, saved);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The rectangle is read from the crop's log line in Rect's short form, [l,t][r,b],
            // which the rotation test parses.
            Matcher rect = Pattern.compile("to rectangle (\\S+)").matcher(item.msg);
            if (rect.find()) {
                // The result pairs the rectangle, in stored-image pixels, with the saved image's
                // size, such as "[l,t][r,b] WxH".
                return rect.group(1) + " " + saved.outWidth + "x" + saved.outHeight;
            }
        }
        // Reached when no log line names a rectangle.
        throw new AssertionError("no crop");
    }

    @Test
    public void cropRectangleIsMappedBackToTheStoredImageForEachRotation() throws Exception {
        StandIn.deviceStorage();
        StandIn.appLogin();
        // Each photo shows upright as 600x800, so the same drag cuts the same part of what the user sees: (l,t,r,b) there.
        String upright = crop(600, 800, ExifInterface.ORIENTATION_NORMAL);
        Matcher shown = Pattern.compile("\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\] (\\S+)").matcher(upright);
        // matches is what fills the groups read below.
        shown.matches();
        int l = Integer.parseInt(shown.group(1));
        int t = Integer.parseInt(shown.group(2));
        int r = Integer.parseInt(shown.group(3));
        int b = Integer.parseInt(shown.group(4));
        // The saved size is the same for every rotation, since each crop cuts the same upright
        // area.
        String size = " " + shown.group(5);
        // At 90 degrees the stored image is 800x600: its x is the upright y and its y is 600 minus
        // the upright x, so an upright left of 40 becomes a stored bottom of 560.
        assertEquals(new Rect(t, 600 - r, b, 600 - l).toShortString() + size, crop(800, 600, ExifInterface.ORIENTATION_ROTATE_90));
        // At 180 degrees both axes flip within 600x800; for instance an upright [40,15][600,800]
        // would be stored as [0,0][560,785].
        assertEquals(new Rect(600 - r, 800 - b, 600 - l, 800 - t).toShortString() + size, crop(600, 800, ExifInterface.ORIENTATION_ROTATE_180));
        // At 270 degrees x is 800 minus the upright bottom and y the upright left, the mirror of
        // the 90 case.
        assertEquals(new Rect(800 - b, l, 800 - t, r).toShortString() + size, crop(800, 600, ExifInterface.ORIENTATION_ROTATE_270));
    }

    @Test
    public void cropScreenClosesEveryPhotoStreamItOpens() throws Exception {
        // The bytes of a real 60x80 JPEG, served from memory so the only streams are the ones the
        // resolver hands out.
        byte[] photo = Files.readAllBytes(jpeg(new File(application.getCacheDir(), "s.jpg"), 60, 80).toPath());
        List<InputStream> open = new ArrayList<>();
        Uri uri = Uri.parse("content://gallery/s.jpg");
        // Each stream handed out is tracked until closed, and its close removes it from the list.
        shadowOf(application.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            InputStream in = new java.io.ByteArrayInputStream(photo) {
                @Override
                public void close() {
                    open.remove(this);
                }
            };
            open.add(in);
            return in;
        });
        Robolectric.buildActivity(CropActivity.class, new Intent(application, CropActivity.class).setData(uri)).setup();
        // Zero left open means each stream the crop screen opened during setup was closed.
        assertEquals(0, open.size());
    }

    @Test
    public void pdfHasAPageShapedAndScaledForEachImageAndSkipsWhatIsNoJpeg() throws Exception {
        File dir = application.getCacheDir();
        File text = new File(dir, "note.txt");
        // A text file among the images: it has no JPEG content and must give no page.
        Files.write(text.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        File pdf = new File(dir, "pages.pdf");
        StandIn.get(PdfCreator.class).createPdf(pdf, Arrays.asList(Uri.fromFile(jpeg(new File(dir, "p.jpg"), 600, 800)),
                Uri.fromFile(text), Uri.fromFile(jpeg(new File(dir, "l.jpg"), 1600, 900))));

        // ISO-8859-1 maps each byte to one char and back, so the compressed stream bytes survive
        // the trip through a String.
        String file = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        List<String> pages = new ArrayList<>();
        // Each MediaBox is one page size in points; three inputs give two boxes, portrait 595 by
        // 842 for 600x800 and landscape 842 by 595 for 1600x900.
        Matcher boxes = Pattern.compile("/MediaBox \\[0.0 0.0 (\\d+ \\d+)\\]").matcher(file);
        while (boxes.find()) {
            pages.add(boxes.group(1));
        }
        // Each image is scaled to fit the page less 20 on each side, and centred (w 0 0 h x y cm).
        Matcher streams = Pattern.compile("/FlateDecode\\s*/Length \\d+\\s*>>\\s*stream\\r?\\n(.*?)endstream", Pattern.DOTALL).matcher(file);
        while (streams.find()) {
            Inflater inflater = new Inflater();
            inflater.setInput(streams.group(1).getBytes(StandardCharsets.ISO_8859_1));
            // 200 bytes suffice for the short page content; the second line after splitting is the
            // image placement.
            byte[] content = new byte[200];
            pages.add(new String(content, 0, inflater.inflate(content), StandardCharsets.ISO_8859_1).split("\n")[1]);
        }
        // Portrait: the room is 555x802 and the scale min(555/600, 802/800) is 0.925, giving
        // 555x740 at y (842-740)/2 = 51. Landscape: the scale min(802/1600, 555/900) is 0.50125,
        // giving 802x451.125 at y (595-451.125)/2 = 71.9375, written as 71.938.
        assertEquals(Arrays.asList("595 842", "842 595", "555 0 0 740 20 51 cm", "802 0 0 451.125 20 71.938 cm"), pages);
    }
}
