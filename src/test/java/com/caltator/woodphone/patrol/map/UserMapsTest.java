/*
 * Robolectric tests of the user-map file browser, opened the way the map list's add-user-map item
 * starts it. setUp copies a tile folder and a map file into the app's user_map folder, so the
 * browser's root shows one file and one folder. Tests move through folders with each row's popup
 * menu and the labelled buttons. They register a file or folder as a map through the add dialog,
 * then check the saved config and that the map list opens the map on the map screen.
 */
package com.caltator.woodphone.patrol.map;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.caltator.woodphone.patrol.AppState;
import com.caltator.woodphone.patrol.R;
import com.caltator.woodphone.patrol.map.addmap.VGFileListAndAddingUserMapActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.caltator.woodphone.patrol.TestSupport.*;
import static com.caltator.woodphone.patrol.map.TestMaps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserMapsTest {

	private File userMaps;
	private ActivityController<VGFileListAndAddingUserMapActivity> browserScreen;
	private VGFileListAndAddingUserMapActivity browser;

	@Before
	public void setUp() throws Exception {
		// The browser's root is the user_map folder under the app root.
		userMaps = new File(appRoot(), "user_map");
		FileUtils.copyDirectory(resource("tiles"), new File(userMaps, "tiles"));
		FileUtils.copyFile(resource("woodphone-test.map"), new File(userMaps, "my.map"));
		VGMapListActivity list = Robolectric.buildActivity(VGMapListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.map_list_add_user_map);
		// The add item closes the list and starts the browser; the started intent is replayed into
		// a new controller.
		assertTrue(list.isFinishing());
		Intent started = shadowOf(list).getNextStartedActivity();
		browserScreen = Robolectric.buildActivity(VGFileListAndAddingUserMapActivity.class, started).setup();
		browser = browserScreen.get();
	}

	@After
	public void tearDown() {
		AppState.reset();
	}

	@Test
	public void browserShowsFilesThenFoldersAndMovesThroughFolders() {
		// Files come before folders; the map file gets the cloud icon and the folder gets the
		// folder icon.
		assertEquals(Arrays.asList("my.map", "tiles"), rows());
		assertEquals(R.drawable.ic_cloud_queue_white_24dp, icon(0));
		assertEquals(R.drawable.ic_folder_white_24dp, icon(1));

		popup("tiles", R.id.file_item_menu_goto);
		// The tiles folder holds the zoom folders 10, 11 and 12.
		assertEquals(Arrays.asList("10", "11", "12"), rows());
		press(browser, "Вверх");
		assertEquals(Arrays.asList("my.map", "tiles"), rows());
		press(browser, "Вверх");
		// Going up from the root stays at the root and answers with a toast.
		assertEquals("Это директория для карт. Выше навигации нет.", ShadowToast.getTextOfLatestToast());

		popup("tiles", R.id.file_item_menu_goto);
		popup("11", R.id.file_item_menu_goto);
		// From two levels down, the root button returns straight to the root.
		press(browser, "В корень");
		assertEquals(Arrays.asList("my.map", "tiles"), rows());
		press(browser, "Закрыть");
		assertTrue(browser.isFinishing());
	}

	@Test
	public void folderOfTilesBecomesATileStoreMapThatOpensOnTheMapScreen() throws Exception {
		View dialog = chooseAsMap("tiles");
		// A folder of tiles preselects the PNG type in the dialog.
		assertEquals(VGMap.MAPEXT_PNG_IX, type(dialog).getSelectedItemPosition());
		((EditText) dialog.findViewById(R.id.add_usermap_name)).setText("Тайлы");
		dialog.findViewById(R.id.add_usermap_but_save).performClick();

		File tiles = new File(userMaps, "tiles");
		// A user map is saved under its canonical path as its map code.
		VGMap map = saved(tiles.getCanonicalPath());
		assertEquals(VGMap.MAPTYPE_TILESTORE, map.getMapType());
		assertEquals(VGMap.MAPSRC_LOCAL_FILEDIR, map.getMapSrc());
		// The directory is the folder's parent, and the tiles directory is the folder's own name.
		assertEquals(tiles.getParent(), map.getDirName());
		assertEquals("tiles", map.getTilesDirName());
		assertEquals(".png", map.getMapFileExt());
		LatLong centre = openInMapList("Пользовательская карта: tiles");
		// The middle level, column and row (zooms 10-12): the top-left corner of tile 11/1238/640,
		// within the widest level's tiles, 10/618..620/319..321 (55.38-55.97 N, 37.27-38.32 E).
		assertEquals(55.776573, centre.latitude, 1e-6);
		assertEquals(37.617188, centre.longitude, 1e-6);
	}

	@Test
	public void mapFileBecomesAVectorMapThatOpensFromItsOwnFolderOnceATypeIsGiven() throws Exception {
		View dialog = chooseAsMap("my.map");
		// A .map file preselects the map type.
		assertEquals(VGMap.MAPEXT_MAP_IX, type(dialog).getSelectedItemPosition());
		((EditText) dialog.findViewById(R.id.add_usermap_name)).setText("Моя");
		type(dialog).setSelection(VGMap.MAPEXT_EMPTY_IX);
		dialog.findViewById(R.id.add_usermap_but_save).performClick();
		// Saving with the empty type is refused with a toast, and nothing is saved.
		assertEquals("Пожалуйста, задайте тип карты.", ShadowToast.getTextOfLatestToast());
		File file = new File(userMaps, "my.map");
		assertNull(saved(file.getCanonicalPath()));

		type(dialog).setSelection(VGMap.MAPEXT_MAP_IX);
		dialog.findViewById(R.id.add_usermap_but_save).performClick();
		VGMap map = saved(file.getCanonicalPath());
		assertEquals(VGMap.MAPTYPE_VECTOR, map.getMapType());
		// The vector map keeps its file name.
		assertEquals("my.map", map.getFileName());
		openInMapList("Пользовательская карта: my.map");
	}

	@Test
	public void addMapDialogKeepsItsFileWhenTheScreenIsRebuilt() throws Exception {
		chooseAsMap("my.map");
		// recreate() rebuilds the activity; the dialog fragment, found again by its tag, must
		// still know which file it was adding.
		browserScreen.recreate();
		browser = browserScreen.get();
		// Runs pending transactions so the restored fragment is attached before the lookup.
		browser.getFragmentManager().executePendingTransactions();
		View dialog = ((DialogFragment) browser.getFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
		dialog.findViewById(R.id.add_usermap_but_save).performClick();

		assertEquals("Карта добавлена", ShadowToast.getTextOfLatestToast());
		assertEquals(VGMap.MAPTYPE_VECTOR, saved(new File(userMaps, "my.map").getCanonicalPath()).getMapType());
	}

	@Test
	public void browserClosesWhenItsFolderCannotBeMade() throws Exception {
		FileUtils.deleteDirectory(userMaps);
		// A plain file now sits where the folder must be, so the browser cannot make its folder
		// and finishes during setup.
		FileUtils.writeStringToFile(userMaps, "", "UTF-8");
		assertTrue(Robolectric.buildActivity(VGFileListAndAddingUserMapActivity.class).setup().get().isFinishing());
	}

	@Test
	public void deleteAfterConfirmingRemovesTheFolderAndShowsTheRoot() {
		popup("tiles", R.id.file_item_menu_goto);
		// Deleting folder 10 from inside tiles, once confirmed, removes it, keeps 11, and returns
		// the list to the root.
		popup("10", R.id.file_item_menu_delete);
		confirm();

		assertFalse(new File(userMaps, "tiles/10").exists());
		assertTrue(new File(userMaps, "tiles/11").isDirectory());
		assertEquals(Arrays.asList("my.map", "tiles"), rows());
	}

	private ListView listView() {
		return (ListView) browser.findViewById(R.id.fsitem_list_map_list);
	}

	private List<String> rows() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < listView().getCount(); i++)
			names.add(rowText(listView(), i, R.id.fsitem_map_name));
		return names;
	}

	private View row(int i) {
		return listView().getAdapter().getView(i, null, listView());
	}

	private int icon(int i) {
		// The icon is identified by the resource id its drawable was created from.
		return shadowOf(((ImageView) row(i).findViewById(R.id.fsitem_image)).getDrawable()).getCreatedFromResId();
	}

	/** Opens the row's popup menu and picks the item. */
	private void popup(String name, int itemId) {
		// The row's image view opens the popup; the popup's listener is then called directly with
		// the chosen item.
		row(rows().indexOf(name)).findViewById(R.id.row_click_imageView1).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
	}

	private View chooseAsMap(String name) {
		popup(name, R.id.file_item_menu_choise_asmap);
		// The dialog is shown through a fragment transaction; running it first lets
		// findFragmentByTag find the dialog.
		browser.getFragmentManager().executePendingTransactions();
		return ((DialogFragment) browser.getFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
	}

	private static Spinner type(View dialog) {
		return (Spinner) dialog.findViewById(R.id.add_usermap_type);
	}

	/** The map list shows the registered map, and opening it starts the map screen with it, at the returned centre. */
	private LatLong openInMapList(String source) throws Exception {
		// The browser's add step must have ended with this toast.
		assertEquals("Карта добавлена", ShadowToast.getTextOfLatestToast());
		VGMapListActivity list = Robolectric.buildActivity(VGMapListActivity.class).setup().get();
		ListView maps = (ListView) list.findViewById(R.id.map_list_map_list);
		// The new map shows in row 0 with its user source label.
		assertEquals(source, rowText(maps, 0, R.id.map_item_user_or_server));
		shadowOf(maps).performItemClick(0);
		shadowOf(list).clickMenuItem(R.id.map_list_open_map);
		return assertOpensOnMapScreen(list);
	}
}
