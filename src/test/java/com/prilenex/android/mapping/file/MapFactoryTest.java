/*
 * Round-trips a small sample map through MapFactory. Each test builds the map with sampleMap,
 * writes it with save, reads it back with open and checks it with assertSample. save blocks on a
 * latch until the asynchronous saveMap reports back. The two xmind edit cases pass the saved
 * archive through rewritten before opening. The conversion case opens a FreeMind file and saves
 * that result as xmind. setUp prepares App with the Robolectric application before every test.
 */
package com.prilenex.android.mapping.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.prilenex.android.mapping.App;
import com.prilenex.android.mapping.models.ImageModel;
import com.prilenex.android.mapping.models.LinkModel;
import com.prilenex.android.mapping.models.MapModel;
import com.prilenex.android.mapping.models.NodeModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saves maps through MapFactory in each format, opens the files again and compares what comes
 * back; converts between formats; turns a map into shareable text.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFactoryTest {

	/**
	 * A fresh folder per test holds every saved, edited and converted file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		App.prepare(ctx);
	}

	@Test
	public void opensSavedMmapWithImage() throws Exception {
		MapModel map = sampleMap();
		byte[] picture = "picture bytes".getBytes("UTF-8");
		File pictureFile = tmp.newFile("picture.png");
		Files.write(pictureFile.toPath(), picture);
		NodeModel beta = find(map.getRootNode(), "Beta");
		ImageModel image = new ImageModel();
		// The picture is attached through a plain file uri; after reopening, the image's data uri
		// must lead to a file holding the same bytes.
		image.setDataUri(Uri.fromFile(pictureFile), beta);
		beta.setImage(image);
		// Called again after the image is attached, as sampleMap does once the tree is built.
		map.dirtyAllNodes();

		MapModel read = open(save(map, "mmap"), "mmap");

		assertSample(read);
		Uri data = find(read.getRootNode(), "Beta").getImage().getDataUri();
		// Reads through the path of the reopened map's data uri and compares the contents byte for
		// byte with the original picture.
		assertArrayEquals(picture, Files.readAllBytes(new File(data.getPath()).toPath()));
	}

	@Test
	public void opensSavedXmmap() throws Exception {
		assertSample(open(save(sampleMap(), "xmmap"), "xmmap"));
	}

	@Test
	public void opensSavedFreemind() throws Exception {
		assertSample(open(save(sampleMap(), "mm"), "mm"));
	}

	@Test
	public void opensSavedXmind() throws Exception {
		assertSample(open(save(sampleMap(), "xmind"), "xmind"));
	}

	/** The saved .xmind as another program wrote it: its entries' text with from replaced by to. */
	private File rewritten(File saved, String from, String to) throws Exception {
		File edited = new File(tmp.getRoot(), "edited.xmind");
		// ISO-8859-1 turns each byte into one char and back, so bytes the replace does not touch
		// come out unchanged whatever the entry's real encoding.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(saved));
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(edited))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				String text = new String(IOUtils.toByteArray(in), "ISO-8859-1");
				// Each entry is written anew with only its name, and the text replace applies to
				// every entry of the archive.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(text.replace(from, to).getBytes("ISO-8859-1"));
			}
		}
		return edited;
	}

	@Test
	public void opensAnXmindWhoseFontSizeHasAFraction() throws Exception {
		MapModel sample = sampleMap();
		// assertSample checks no sizes, so the test passes as long as a map with a fractional size
		// still opens with its topics, note, marker and link.
		find(sample.getRootNode(), "Beta").style.textSize = 18;
		// Another program wrote the size written as "14pt" as "14.5pt".
		assertSample(open(rewritten(save(sample, "xmind"), "\"14pt\"", "\"14.5pt\""), "xmind"));
	}

	@Test
	public void opensAnXmindWhoseContentIsIndented() throws Exception {
		// Another program indented the sheet under the document's root.
		assertSample(open(rewritten(save(sampleMap(), "xmind"), "<sheet", "\n  <sheet"), "xmind"));
	}

	@Test
	public void convertsFreemindToXmind() throws Exception {
		// The source is the map as read from FreeMind, not the built sample, so the note, marker
		// and link must survive both formats.
		MapModel source = open(save(sampleMap(), "mm"), "mm");
		File target = new File(tmp.getRoot(), "converted.xmind");

		save(source, target, "xmind");

		assertSample(open(target, "xmind"));
	}

	@Test
	public void mapToStringNumbersAndIndents() {
		// The expected text shows outline numbers, two spaces of indent per level and the note in
		// parentheses; the marker and the link do not appear.
		String text = sampleMap().mapToString(new boolean[] { true, true });

		assertEquals("1, Root\n  1.1, Alpha (a note)\n    1.1.1, Alpha one\n  1.2, Beta\n", text);
	}

	/**
	 * Root with Alpha (a note, a sub topic Alpha one) and Beta (a marker); a link Alpha to Beta.
	 */
	private MapModel sampleMap() {
		MapModel map = new MapModel();
		NodeModel root = new NodeModel("Root", map.style, map);
		// The root is marked master and put in floatingNodes; assertSample reaches it through
		// getRootNode.
		root.setMaster(true);
		map.floatingNodes.add(root);
		NodeModel alpha = new NodeModel("Alpha", map.style, map);
		NodeModel beta = new NodeModel("Beta", map.style, map);
		root.addSub(alpha);
		root.addSub(beta);
		alpha.addSub(new NodeModel("Alpha one", map.style, map));
		alpha.setNote("a note");
		beta.setIcon("urn:prilenex:Check", true);
		LinkModel link = new LinkModel(map);
		// The link refers to its ends by node ID, so it only resolves once both nodes are in the
		// map.
		link.setSourceID(alpha.getID());
		link.setDestinationID(beta.getID());
		map.linkStorage.putLink(link);
		map.dirtyAllNodes();
		return map;
	}

	private void assertSample(MapModel map) {
		assertNotNull(map);
		NodeModel root = map.getRootNode();
		assertEquals("Root", root.getText());
		// Exactly two sub topics are expected, so a reader that adds or drops topics fails here.
		assertEquals(2, root.subNodes.size());
		NodeModel alpha = find(root, "Alpha");
		NodeModel beta = find(root, "Beta");
		assertEquals("a note", alpha.richContent);
		assertEquals("Alpha one", alpha.subNodes.get(0).getText());
		assertTrue(beta.style.icons.contains("urn:prilenex:Check"));
		assertEquals(1, map.linkStorage.getLinks().size());
		LinkModel link = map.linkStorage.getLinks().values().iterator().next();
		// assertSame requires the link to resolve to the very node objects of the reopened tree,
		// not to equal copies.
		assertSame(alpha, link.getSourceNode());
		assertSame(beta, link.getDestinationNode());
	}

	/**
	 * Only direct children are searched, by exact text; the first match wins, and no match fails
	 * the test with the missing text.
	 */
	private static NodeModel find(NodeModel parent, String text) {
		for (NodeModel node : parent.subNodes) {
			if (node.getText().equals(text)) {
				return node;
			}
		}
		throw new AssertionError("No topic " + text);
	}

	private File save(MapModel map, String extension) throws Exception {
		// Saves within one test share the name map.<extension>, for example map.xmind.
		File file = new File(tmp.getRoot(), "map." + extension);
		save(map, file, extension);
		return file;
	}

	private void save(MapModel map, File file, String extension) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the anonymous callback set the flag.
		final boolean[] failed = { false };
		// The MIME type is application/ plus the extension, for example application/mm. The latch
		// opens through the runnable passed before the callback, or through onSaveFailed.
		MapFactory.saveMap(map, file, "application/" + extension, ctx, done::countDown,
				new MapFactory.OnSaveCallback() {
					@Override
					public void onSaveFailed() {
						failed[0] = true;
						done.countDown();
					}

					@Override
					public void onSaveComplete() {
					}
				});
		// Waits at most 30 seconds, then checks that the failure callback did not run.
		assertTrue("save timed out", done.await(30, TimeUnit.SECONDS));
		assertFalse("save failed", failed[0]);
	}

	private static MapModel open(File file, String extension) {
		return MapFactory.openMap(Uri.fromFile(file), "application/" + extension, "local");
	}
}
