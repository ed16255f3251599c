/*
 * Robolectric tests of the map list screen against a local server that serves a test map zip from
 * a temporary folder. Each test writes a map config through useMaps, opens the screen, and uses
 * its buttons and menu. Results are read back from the saved config through savedStatus, from
 * files under the app root, and from the server's request log. Downloads end off the test's own
 * steps, so their end states are polled with waitFor. The server is stopped and AppState reset
 * after each test.
 */
package com.caltator.woodphone.patrol.map;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.VGPatrolApplication;
import com.caltator.woodphone.patrol.bluetooth2.VGBLEController2;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.caltator.woodphone.patrol.TestSupport.*;
import static com.caltator.woodphone.patrol.map.TestMaps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapListTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private MapServer server;
	private File zip;
	private byte[] data;
	private ActivityController<VGMapListActivity> screen;
	private VGMapListActivity list;

	@Before
	public void setUp() throws Exception {
		// The map zip: the map and a 1 MB second entry, so a download takes about a hundred 10 KB
		// reads and a pause lands in the middle of it.
		zip = served.newFile("rus_a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("woodphone-test.map"));
			out.write(FileUtils.readFileToByteArray(resource("woodphone-test.map")));
			out.putNextEntry(new ZipEntry("rus_a.dat"));
			// 2^20 = 1,048,576 random bytes from the fixed seed 1, kept in data so a restarted
			// download's unzipped copy can be compared byte for byte.
			data = new byte[1 << 20];
			new Random(1).nextBytes(data);
			out.write(data);
		}
		// The server runs over the folder that holds the zip; server.url names files in that
		// folder.
		server = new MapServer(served.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		AppState.reset();
	}

	@Test
	public void listShowsTheLandsMapsSortedBySourceThenName() throws Exception {
		VGMap user = map("/sd/tiles", "Своя", "", "", 1, "");
		user.setMapType(VGMap.MAPTYPE_TILESTORE);
		user.setMapSrc(VGMap.MAPSRC_LOCAL_FILEDIR);
		user.setTilesDirName("tiles");
		// curMapCode rus_b makes that map's row show the in-use image.
		useMaps("rus_b", map("rus_b", "Б-карта", "b.map", "3145728", 1, ""),
				map("rus_a", "А-карта", "a.map", "1048575", 3, ""), user);
		open();

		assertEquals("Россия", text(list, R.id.map_list_land_info));
		assertEquals(3, listView().getCount());
		// Rows sort by source, with the user map first, then by name, А before Б. Sizes are whole
		// units of 1,048,576 bytes: 3145728 shows 3 Mb, 1048575 shows 0 Mb, and the user map's
		// empty size shows a bare 0.
		assertRow(0, "1) Своя", "Статус: Загружена", "Размер: 0", "Пользовательская карта: tiles", false);
		assertRow(1, "2) А-карта", "Статус: На сервере", "Размер: 0 Mb", "Серверная карта", false);
		assertRow(2, "3) Б-карта", "Статус: Загружена", "Размер: 3 Mb", "Серверная карта", true);
	}

	@Test
	public void goDownloadsTheZipUnzipsItAndSavesTheMapAsLoaded() throws Exception {
		serverMapOnServer();
		open();
		BluetoothAdapter bluetooth = VGBLEController2.instanceWithoutCreate().getmBluetoothAdapter();

		go();
		// Bluetooth is off while the download runs and comes back on when the screen is destroyed.
		assertFalse(bluetooth.isEnabled());
		waitFor(() -> text(list, R.id.map_list_status).endsWith("завершена."));

		assertEquals(1, savedStatus());
		assertEquals(100, ((ProgressBar) list.findViewById(R.id.map_list_progress_bar)).getProgress());
		// The map entry is unzipped into the land's folder under the app root, and the zip is
		// removed afterwards.
		assertTrue(FileUtils.contentEquals(resource("woodphone-test.map"), new File(appRoot(), "rus/woodphone-test.map")));
		assertFalse(new File(appRoot(), "rus/rus_a.zip").exists());
		assertEquals("Статус: Загружена", rowText(listView(), 0, R.id.map_item_download_status));
		screen.pause().stop().destroy();
		assertTrue(bluetooth.isEnabled());
	}

	@Test
	public void pausedDownloadContinuesWithARangeRequestOnGo() throws Exception {
		serverMapOnServer();
		open();
		go();
		press(list, "Пауза");
		// Pausing changes the status text, turns Bluetooth back on, saves PAUSE, and leaves a
		// partial zip shorter than the full one.
		assertTrue(text(list, R.id.map_list_status).endsWith("приостановлена."));
		assertTrue(VGBLEController2.instanceWithoutCreate().getmBluetoothAdapter().isEnabled());
		waitFor(() -> savedStatus() == VGMap.PAUSE);
		long part = new File(appRoot(), "rus/rus_a.zip").length();
		assertTrue(part > 0 && part < zip.length());

		go();
		waitFor(() -> savedStatus() == VGMap.COMPLETE);
		// A 206 answer to the range bytes=part-, where part is the partial file's length, shows
		// that the download continued instead of restarting.
		assertTrue(server.log.contains("/rus_a.zip 206 bytes=" + part + "-"));
		assertTrue(FileUtils.contentEquals(resource("woodphone-test.map"), new File(appRoot(), "rus/woodphone-test.map")));
	}

	@Test
	public void pausedDownloadStartsAgainWhenTheServerIgnoresTheRange() throws Exception {
		serverMapOnServer();
		open();
		go();
		press(list, "Пауза");
		waitFor(() -> savedStatus() == VGMap.PAUSE);

		// From here on, the server answers range requests with the whole file.
		server.ignoreRanges();
		go();
		waitFor(() -> savedStatus() == VGMap.COMPLETE);
		// The unzipped random entry must match byte for byte, so the partial bytes were not kept
		// in front of the full reply.
		assertTrue(Arrays.equals(data, FileUtils.readFileToByteArray(new File(appRoot(), "rus/rus_a.dat"))));
	}

	@Test
	public void pauseAndCancelBeforeAnyDownloadChangeNothing() throws Exception {
		serverMapOnServer();
		open();
		press(list, "Пауза");
		press(list, "Отмена");
		// With nothing loading, neither button writes a status line.
		assertEquals("", text(list, R.id.map_list_status));
	}

	@Test
	public void deletingAnotherMapDuringADownloadKeepsBothStatuses() throws Exception {
		// A server that takes the download's request and drops it once the other map is deleted.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// A second, already loaded map gives another row to delete while the first map downloads.
		FileUtils.copyFile(resource("woodphone-test.map"), new File(appRoot(), "rus/other.map"));
		useMaps("rus_default", map("rus_a", "Подмосковье", "woodphone-test.map", "1050000", VGMap.ON_SERVER,
				"http://127.0.0.1:" + silent.getLocalPort() + "/rus_a.zip"), map("rus_b", "Ямал", "other.map", "126", 1, ""));
		open();
		go();
		// accept returns once the download's request has connected, so the deletion happens in the
		// middle of the download.
		Socket request = silent.accept();
		// Row 1 is rus_b, because Подмосковье sorts before Ямал.
		check(1);
		shadowOf(list).clickMenuItem(R.id.map_list_delete_map);
		confirm();
		// Closing both sockets fails the stalled request, which ends the download.
		silent.close();
		request.close();
		waitFor(() -> text(list, R.id.map_list_status).endsWith("завершена."));

		assertEquals("Загрузка карты: Подмосковье завершена.", text(list, R.id.map_list_status));
		// The failed download leaves rus_a as PAUSE and the deletion leaves rus_b ON_SERVER;
		// neither save overwrote the other.
		assertEquals(VGMap.PAUSE, savedStatus());
		assertEquals(VGMap.ON_SERVER, saved("rus_b").getStatus());
	}

	@Test
	public void downloadStoppedByLeavingTheScreenContinuesWhenItReturns() throws Exception {
		serverMapOnServer();
		open();
		go();
		// Pausing the activity stops the download and saves PAUSE, as the pause button does.
		screen.pause();
		waitFor(() -> savedStatus() == VGMap.PAUSE);
		long part = new File(appRoot(), "rus/rus_a.zip").length();

		screen.resume();
		waitFor(() -> savedStatus() == VGMap.COMPLETE);
		assertTrue(server.log.contains("/rus_a.zip 206 bytes=" + part + "-"));
	}

	@Test
	public void cancelledDownloadIsNotRestartedWhenTheScreenReturns() throws Exception {
		serverMapOnServer();
		open();
		go();
		press(list, "Отмена");
		assertTrue(text(list, R.id.map_list_status).endsWith("отменена."));
		waitFor(() -> savedStatus() == VGMap.PAUSE);
		String status = text(list, R.id.map_list_status);

		// Leaving and returning must not restart the download: the status text stays the same and
		// no map is recorded as loading.
		screen.pause().resume();
		assertEquals(status, text(list, R.id.map_list_status));
		assertNull(VGPatrolApplication.instance().getLoadingFromServerMap());
	}

	@Test
	public void withoutNetworkNothingIsDownloadedAndBluetoothStaysOn() throws Exception {
		serverMapOnServer();
		open();
		BluetoothAdapter bluetooth = VGBLEController2.instanceWithoutCreate().getmBluetoothAdapter();
		bluetooth.enable();
		ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clears the active network so the screen sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		go();
		assertEquals("Интернет недоступен. Загрузка карт невозможна.", ShadowToast.getTextOfLatestToast());
		// The refusal comes before Bluetooth is touched and before any status is written.
		assertTrue(bluetooth.isEnabled());
		assertEquals("", text(list, R.id.map_list_status));
	}

	@Test
	public void failingServerLeavesTheMapNotLoaded() throws Exception {
		// lost.zip is not in the served folder, so the request fails.
		useMaps("rus_default", map("rus_a", "Подмосковье", "woodphone-test.map", "1050000", 3, server.url("lost.zip")));
		open();
		go();
		waitFor(() -> text(list, R.id.map_list_status).endsWith("завершена."));

		// The status text still reports completion, but the map stays PAUSE and no map file is
		// written.
		assertEquals(VGMap.PAUSE, savedStatus());
		assertFalse(new File(appRoot(), "rus/woodphone-test.map").exists());
	}

	@Test
	public void openRefusesAMapNotLoadedAndOpensALoadedOneOnTheMapScreen() throws Exception {
		FileUtils.copyFile(resource("woodphone-test.map"), new File(appRoot(), "rus/woodphone-test.map"));
		useMaps("rus_default", map("rus_a", "А-карта", "a.map", "", 3, ""),
				map("rus_b", "Б-карта", "woodphone-test.map", "126", 1, ""));
		// A saved last position of 55.1, 37.1 lets the test see it reset when a map is opened.
		VGSettings.instance().setLast_LatLong(55.1, 37.1);
		VGSettings.instance().saveSettings();
		open();

		// Row 0 has status 3; opening it is refused with a toast and starts nothing.
		check(0);
		shadowOf(list).clickMenuItem(R.id.map_list_open_map);
		assertEquals("Выбранная карта: А-карта не загружена. Открытие возможно только после полной загрузки",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		check(1);
		shadowOf(list).clickMenuItem(R.id.map_list_open_map);
		String settings = FileUtils.readFileToString(new File(appRoot(), "settings.json"), "UTF-8");
		// Opening row 1 saves it as the current map and resets the saved latitude to 0.0; then the
		// list closes and the map screen opens.
		assertTrue(settings.contains("\"curMapCode\":\"rus_b\"") && settings.contains("\"last_latitude\":0.0"));
		assertTrue(list.isFinishing());
		assertOpensOnMapScreen(list);
	}

	@Test
	public void deleteAfterConfirmingRemovesAServerMapsFileAndAUserMapsEntry() throws Exception {
		File mapFile = new File(appRoot(), "rus/woodphone-test.map");
		FileUtils.copyFile(resource("woodphone-test.map"), mapFile);
		VGMap user = map("/sd/my.map", "Своя", "my.map", "", 1, "");
		user.setMapSrc(VGMap.MAPSRC_LOCAL_FILEDIR);
		useMaps("rus_default", map("rus_b", "Б-карта", "woodphone-test.map", "126", 1, ""), user);
		open();

		// Row 1 is the server map, which sorts after the user map; deleting it removes its file
		// but keeps its entry as ON_SERVER.
		check(1);
		shadowOf(list).clickMenuItem(R.id.map_list_delete_map);
		confirm();
		assertFalse(mapFile.exists());
		assertEquals(VGMap.ON_SERVER, saved("rus_b").getStatus());
		assertEquals("Статус: На сервере", rowText(listView(), 1, R.id.map_item_download_status));

		check(0);
		shadowOf(list).clickMenuItem(R.id.map_list_delete_map);
		confirm();
		// Deleting the user map removes its config entry entirely, which leaves one row.
		assertNull(saved("/sd/my.map"));
		assertEquals(1, listView().getCount());
	}

	private void serverMapOnServer() throws Exception {
		// The map's url points at the served zip, and its size is that zip's length.
		useMaps("rus_default", map("rus_a", "Подмосковье", "woodphone-test.map", String.valueOf(zip.length()),
				VGMap.ON_SERVER, server.url("rus_a.zip")));
	}

	private void open() {
		// setup() takes the screen through create, start and resume.
		screen = Robolectric.buildActivity(VGMapListActivity.class).setup();
		list = screen.get();
	}

	private ListView listView() {
		return (ListView) list.findViewById(R.id.map_list_map_list);
	}

	private void check(int row) {
		shadowOf(listView()).performItemClick(row);
	}

	private void go() {
		// Every download test loads row 0, the first map in sort order.
		check(0);
		list.findViewById(R.id.map_list_go_load).performClick();
	}

	private int savedStatus() {
		try {
			// Reads rus_a's status from the saved config, not from the screen, and rethrows read
			// errors unchecked so callers such as the waitFor conditions need no throws clause.
			return saved("rus_a").getStatus();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void assertRow(int row, String name, String status, String size, String source, boolean inUse) {
		// Builds a fresh row view from the adapter with no convertView, so the values come from
		// getView alone.
		View view = listView().getAdapter().getView(row, null, listView());
		assertEquals(name, ((TextView) view.findViewById(R.id.map_item_map_name)).getText().toString());
		assertEquals(status, ((TextView) view.findViewById(R.id.map_item_download_status)).getText().toString());
		assertEquals(size, ((TextView) view.findViewById(R.id.map_item_download_size)).getText().toString());
		assertEquals(source, ((TextView) view.findViewById(R.id.map_item_user_or_server)).getText().toString());
		// The in-use image is VISIBLE for the current map and INVISIBLE, not GONE, for the others.
		assertEquals(inUse ? View.VISIBLE : View.INVISIBLE, view.findViewById(R.id.map_item_image).getVisibility());
	}
}
