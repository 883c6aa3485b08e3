/*
 * Robolectric tests of SourceManager's source tasks against a StandInServer that keeps what is
 * posted and serves it back. setUp writes one JPEG, saves accounts for three sources, fetches the
 * BAIDU source, and logs all four in, each expected to answer ret 0. The helpers run and ret turn
 * the callback style into a blocking call by polling a one-slot array, so each assertion reads a
 * finished result map with keys ret and last_err. The first test chains posts, feeds, mentions,
 * comments, refresh and search in one order, since later steps use ids from earlier ones.
 */
package com.ixvatra.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvatra.TestSupport;
import com.ixvatra.source.KpSource.ID;
import com.ixvatra.utils.KpCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The source API: SourceManager's tasks run on each source's thread against the stand-in
 * server, which feeds back what was posted; then the error codes a failed post leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceManagerTest {

	/**
	 * Held statically, so every test uses the same instance and setUp saves accounts on it again
	 * each time.
	 */
	private static final SourceManager SM = SourceManager.getInstance();

	private StandInServer mServer;
	private String mPicture;

	@Before
	public void setUp() throws Exception {
		TestSupport.mountSdCard();
		// Started with no root directory: it answers from what the sources post to it.
		mServer = TestSupport.startServer(null);
		File f = new File(TestSupport.DATA_DIR, "IMG_1.jpg");
		Files.write(f.toPath(), TestSupport.jpeg(320, 240));
		mPicture = f.getPath();
		SM.saveAccout(ID.SINA_WEIBO, new String[] { "alice", "s1" });
		SM.saveAccout(ID.QQ_WEIBO, new String[] { "bob", "s2" });
		// RENREN_SNS is saved with one field and the others with two; each must still log in with
		// ret 0.
		SM.saveAccout(ID.RENREN_SNS, new String[] { "carol" });
		// BAIDU has no saved account; it is fetched first and then logged in with the rest.
		SM.getSource(ID.BAIDU, true);
		for (ID id : new ID[] { ID.SINA_WEIBO, ID.QQ_WEIBO, ID.RENREN_SNS, ID.BAIDU }) {
			assertEquals(0, run(cb -> SM.login(id, cb)).get("ret"));
		}
	}

	@After
	public void tearDown() {
		TestSupport.stopServer(mServer);
	}

	@Test
	public void feedsCommentsRefreshAndSearchReturnWhatWasPosted() throws Exception {
		String harbour = post(ID.SINA_WEIBO, "Harbour at dawn", mPicture);
		post(ID.SINA_WEIBO, "No picture today", null);
		String mention = post(ID.SINA_WEIBO, "Look @alice", mPicture);
		post(ID.RENREN_SNS, "Boats from the hill", mPicture);
		// Renren takes pictures only: a text-only post is answered with no id.
		assertNull(ret(cb -> SM.submitNews(ID.RENREN_SNS, cb, "Only words", null, null, null, null)));

		// Of three SINA_WEIBO posts only the two with a picture come back, the later mention first
		// and the harbour post second.
		List<KpContent> news = ret(cb -> SM.getNews(ID.SINA_WEIBO, cb, new KpPage(1, 20)));
		assertEquals(2, news.size());
		assertEquals(mention, news.get(0).getId());
		assertEquals(harbour, news.get(1).getId());
		assertEquals("Harbour at dawn", news.get(1).getText());
		// The big photo URL serves exactly the bytes that were posted.
		assertArrayEquals(Files.readAllBytes(new File(mPicture).toPath()),
				fetch(news.get(1).getPhotoUrl(KpContent.PHOTO_URL_BIG)[0]));
		// Only the post that names the logged-in account's user shows among mentions.
		List<KpContent> mentions = ret(cb -> SM.getMentions(ID.SINA_WEIBO, cb, new KpPage(1, 20)));
		assertEquals(1, mentions.size());
		assertEquals(mention, mentions.get(0).getId());

		// The comment is made by news id but read back through the content object, and its user is
		// the commenting account.
		assertNotNull(ret(cb -> SM.submitComment(ID.SINA_WEIBO, cb, "Lovely light", harbour, null)));
		List<KpComment> comments = ret(cb -> SM.getComments(news.get(1), cb, null));
		assertEquals(1, comments.size());
		assertEquals("Lovely light", comments.get(0).getText());
		assertEquals("alice", comments.get(0).getUser().getName());

		List<KpContent> photos = ret(cb -> SM.getNews(ID.RENREN_SNS, cb, null));
		KpContent photo = photos.get(0);
		// A RENREN_SNS item from the feed starts incomplete; refreshContent answers Boolean.TRUE
		// and fills in its text and photo URLs.
		assertTrue(photo.isNeedRefresh());
		assertEquals(Boolean.TRUE, ret(cb -> SM.refreshContent(photo, cb)));
		assertFalse(photo.isNeedRefresh());
		assertEquals("Boats from the hill", photo.getText());
		// Each size from PHOTO_URL_SMALL to PHOTO_URL_BIG gives an array whose first entry serves
		// the posted bytes and whose second is the site's page address.
		for (int size = KpContent.PHOTO_URL_SMALL; size <= KpContent.PHOTO_URL_BIG; size++) {
			assertEquals("http://www.renren.com", photo.getPhotoUrl(size)[1]);
			assertArrayEquals(Files.readAllBytes(new File(mPicture).toPath()), fetch(photo.getPhotoUrl(size)[0]));
		}

		// The search through BAIDU finds the picture posted through RENREN_SNS.
		List<KpContent> found = ret(cb -> SM.search(ID.BAIDU, cb, "hill", new KpPage(0, 20)));
		assertEquals(1, found.size());
		assertEquals("Boats from the hill", found.get(0).getText());
		assertArrayEquals(Files.readAllBytes(new File(mPicture).toPath()),
				fetch(found.get(0).getPhotoUrl(KpContent.PHOTO_URL_BIG)[0]));
		// A later page asks the host for the results after the earlier pages' (20 a page).
		ret(cb -> SM.search(ID.BAIDU, cb, "hill", new KpPage(2, 20)));
		List<String> log = mServer.getLog();
		// Page 2 at 20 a page gives pn = 2 * 20 = 40, so page 0 asks from result 0.
		assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).endsWith("&word=hill&pn=40"));
	}

	/** QQ's post names the device: its Wi-Fi address as the address reads. */
	@Test
	public void qqPostCarriesTheWifiAddress() throws Exception {
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setConnectionInfo(wifi);
		post(ID.QQ_WEIBO, "Harbour", mPicture);
		List<StandInServer.Request> requests = mServer.getRequests();
		// The last logged request is the post, and its clientip carries the address set on the
		// WifiInfo, in dotted form.
		assertEquals("192.168.1.23", requests.get(requests.size() - 1).params.get("clientip"));
	}

	/**
	 * A post that fails leaves ERROR_NETWORK when the host can't be reached, ERROR_JSON when
	 * something else answers (a portal page instead of the service's JSON).
	 */
	@Test
	public void failedPostsSetNetworkOrJsonError() throws Exception {
		mServer.stop(); // the proxy now leads nowhere
		// With the server gone, each of the three sources leaves ret null and last_err
		// ERROR_NETWORK; the message names the failing source.
		for (ID id : new ID[] { ID.SINA_WEIBO, ID.QQ_WEIBO, ID.RENREN_SNS }) {
			Map<String, Object> r = run(cb -> SM.submitNews(id, cb, "Harbour", mPicture, null, null, null));
			assertNull(r.get("ret"));
			assertEquals(id.name(), KpSource.ERROR_NETWORK, r.get("last_err"));
		}

		// Port 0 lets the system pick a free port, read back below.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			byte[] page = "<html><body>Sign in to the hotel Wi-Fi</body></html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		// Requests go through the proxy, so pointing http.proxyPort at the portal makes every host
		// answer with its HTML page.
		System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
		try {
			for (ID id : new ID[] { ID.QQ_WEIBO, ID.RENREN_SNS }) {
				Map<String, Object> r = run(cb -> SM.submitNews(id, cb, "Harbour", mPicture, null, null, null));
				assertNull(r.get("ret"));
				assertEquals(id.name(), KpSource.ERROR_JSON, r.get("last_err"));
			}
		} finally {
			// Stopped in finally so a failed assertion does not leave the portal bound.
			portal.stop(0);
		}
	}

	/**
	 * Fails the test at once if a post is answered without an id.
	 */
	private String post(ID id, String text, String picture) throws Exception {
		String newsId = ret(cb -> SM.submitNews(id, cb, text, picture, null, null, null));
		assertNotNull(newsId);
		return newsId;
	}

	@SuppressWarnings("unchecked")
	private static <T> T ret(Consumer<KpCallback> task) throws Exception {
		return (T) run(task).get("ret");
	}

	/** Queues a task with a callback and waits for the result the source's thread hands it. */
	private static Map<String, Object> run(Consumer<KpCallback> task) throws Exception {
		// A one-slot array lets the anonymous callback store the result, since it cannot assign a
		// local; the waiting thread polls the slot.
		final Object[] out = new Object[1];
		task.accept(new KpCallback() {
			@Override
			protected void call(Map<String, Object> result) {
				out[0] = result;
			}
		});
		// Twenty seconds of polling; if no result arrives, the assertion fails with "no answer".
		TestSupport.waitFor(() -> out[0] != null, 20000);
		assertNotNull("no answer", out[0]);
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) out[0];
		return result;
	}

	private static byte[] fetch(String url) throws Exception {
		// Try-with-resources closes the stream after all bytes are read.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
