/*
 * Lists the user's playlists, lets them create, rename, delete, preview and pick one, and writes
 * the pick to the settings_playlist preference. PlaylistAdapter draws two fixed rows ahead of the
 * stored playlists, so a list position is the playlist index plus 2: row 0 opens the name dialog
 * and row 1 carries id -1. Row taps, context-menu actions and dialog buttons all lead into
 * selectPlaylist, openPlaylistDetails, confirmDelete or showDialog, and PlaylistManager calls
 * onPlaylistsChanged back so the list can be redrawn. The list is attached only when external
 * storage is mounted and no storage permission request is pending, either in onResume or in
 * onRequestPermissionsResult. The value -2 means "no playlist" in selectedPlaylistId and
 * editingPlaylistId, and a name counts as unused when getIdByName returns -2 for it.
 */
package com.pelvivio.aps.runner.ui.view.player;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.service.RunnerBackgroundService;
import com.pelvivio.aps.runner.ui.widget.SongPlayerDialog;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.flurry.android.FlurryAgent;

import util.ServiceLauncher;

import app.media.PlaylistManager;
import app.media.PlaylistSongs;

public class PlaylistManagerActivity extends ListActivity implements PlaylistManager.PlaylistListener {
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView title;
		private ImageView moreButton;
		private TextView subtitle;
	}

	/**
	 * Maps list rows onto PlaylistManager entries: row 0 is the create entry, row 1 is a fixed
	 * entry with id -1, and row n is the playlist at index n - 2. It also handles row taps.
	 */
	private class PlaylistAdapter extends BaseAdapter implements OnItemClickListener {
		private LayoutInflater inflater;

		public PlaylistAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Before the store exists, or after onDestroy has nulled it, the list is empty instead
			// of showing the two fixed rows.
			if (playlistStore == null)
				return 0;
			// Adds the create row and the id -1 row, so 3 stored playlists give 5 rows.
			return playlistStore.getPlaylistCount() + 2;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, so callers use getItemId to get a playlist id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			// These ids reach onPlaylistPicked and the context menu as the row id, so acting on
			// row 1 acts on playlist id -1.
			if (position == 0 || playlistStore == null)
				return 0;
			if (position == 1)
				return -1;
			return playlistStore.getIdAt(position - 2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled view without a holder tag is inflated again instead of being reused.
			if ((convertView == null) || (holder == null)) {
				convertView = inflater.inflate(R.layout.playlist_listitem_layout, null);
				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.textViewText1);
				holder.subtitle = convertView.findViewById(R.id.textViewText2);
				holder.icon = convertView.findViewById(R.id.imageViewIcon);
				holder.moreButton = convertView.findViewById(R.id.viewMore);
				convertView.setTag(holder);
			}
			// Row 0 is always the create entry, with its own icon and text and no overflow button.
			if (position == 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.ic_content_new_event);
				holder.icon.setVisibility(View.VISIBLE);
				holder.title.setText(R.string.playlist_new);
				holder.subtitle.setText(R.string.playlist_new_desc);
				holder.moreButton.setVisibility(View.GONE);
			} else if (playlistStore != null) {
				// Row 1 asks for index -1 here. When the result is null, the row gets an empty
				// title and the no-song text.
				PlaylistSongs p = playlistStore.getPlaylistAt(position - 2, false);
				// Only the selected playlist's row shows the icon: volume-on when it has songs,
				// muted when it is empty. Other rows use INVISIBLE, so the icon keeps its space.
				if ((selectedPlaylistId != -2) && (p != null) && (p.getPlaylistId() == selectedPlaylistId)) {
					holder.icon.setImageResource((p.getCount() > 0) ? R.drawable.ic_device_access_volume_on : R.drawable.ic_device_access_volume_muted);
					holder.icon.setVisibility(View.VISIBLE);
				} else {
					holder.icon.setVisibility(View.INVISIBLE);
				}
				holder.title.setText((p == null) ? "" : p.getName());
				int count = (p == null) ? 0 : p.getCount();
				// The count picks the string: 0 gives the no-song text, 1 gives the singular text,
				// and 4 gives the plural text with 4 formatted in.
				if (count <= 0) {
					holder.subtitle.setText(getResources().getString(R.string.playlist_no_song));
				} else if (count == 1) {
					holder.subtitle.setText(getResources().getString(R.string.playlist_one_song, count));
				} else {
					holder.subtitle.setText(getResources().getString(R.string.playlist_songs, count));
				}
				if (p != null) {
					// The playlist is only read for its name and count, so it is closed before the
					// view is returned.
					p.close();
				}
				holder.moreButton.setVisibility(View.VISIBLE);
				// The overflow button opens the same context menu as a long press, built by
				// onCreateContextMenu for the row that holds the button.
				holder.moreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						PlaylistManagerActivity.this.openContextMenu(view);
					}
				});
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onPlaylistPicked(position, id);
		}
	}

	/**
	 * Ids of the context-menu items added in onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	private static final int MENU_ITEM_SELECT_PLAYLIST = Menu.FIRST;
	private static final int MENU_ITEM_SHOW_PLAYLIST = Menu.FIRST + 1;
	private static final int MENU_ITEM_PLAYLIST_DETAILS = Menu.FIRST + 2;
	private static final int MENU_ITEM_RENAME_PLAYLIST = Menu.FIRST + 3;
	private static final int MENU_ITEM_DELETE_PLAYLIST = Menu.FIRST + 4;

	/**
	 * The first two are showDialog ids; REQUEST_TRACKS is the request code used when the details
	 * screen is started.
	 */
	private static final int DIALOG_SHOW_PLAYLIST_SONGS = 1;
	private static final int DIALOG_RENAME_PLAYLIST = 2;
	private static final int REQUEST_TRACKS = 3;

	/**
	 * Song ids passed from showPlaylistSongs to onPrepareDialog. The field is static, so every
	 * instance of this activity shares it.
	 */
	private static Bundle pendingSongs = null;

	/**
	 * Set by markDirty. The next onPlaylistsChanged scrolls to the selected playlist and clears
	 * the flag.
	 */
	private boolean needsRefresh;
	/**
	 * -2 means nothing is selected. Any other id gets the speaker icon in the list and is saved to
	 * preferences by selectPlaylist.
	 */
	private long selectedPlaylistId = -2;

	private EditText nameInput;
	/**
	 * Current name of the playlist being renamed, or null when creating. The text watcher uses it
	 * to hide the duplicate warning while the name is unchanged.
	 */
	private String originalName;
	/**
	 * -2 tells the name dialog to create a playlist; any other value renames that id.
	 */
	private long editingPlaylistId = -2;

	private PlaylistManager playlistStore;
	/**
	 * Id taken from the last delete menu action; confirmDelete also receives it as a parameter.
	 */
	private long pendingDeleteId;
	private View noSdCardView;

	private PlaylistAdapter adapter;
	/**
	 * Holds requestPermission's result: true when a storage permission request was just issued,
	 * false when the permission was already granted.
	 */
	private boolean hasStoragePermission;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the adapter's getItemId value, so every action on row 1 uses id -1.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_ITEM_SELECT_PLAYLIST:
			onPlaylistPicked(info.position, info.id);
			break;
		case MENU_ITEM_SHOW_PLAYLIST:
			showPlaylistSongs(info.id);
			break;
		case MENU_ITEM_PLAYLIST_DETAILS:
			openPlaylistDetails(info.id);
			break;
		case MENU_ITEM_RENAME_PLAYLIST:
			// onPrepareDialog reads this to prefill the current name, and the OK handler reads it
			// to rename instead of create.
			editingPlaylistId = info.id;
			try {
				// If showDialog throws, the exception is ignored and the menu action has no
				// effect.
				showDialog(DIALOG_RENAME_PLAYLIST);
			} catch (Exception e) {
			}
			break;
		case MENU_ITEM_DELETE_PLAYLIST:
			pendingDeleteId = info.id;
			confirmDelete(pendingDeleteId);
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		playlistStore = null;
		setContentView(R.layout.playlists_layout);
		if (getIntent().getExtras() != null) {
			// The caller may preselect a playlist; without the extra the selection stays -2.
			selectedPlaylistId = getIntent().getExtras().getLong("EXTRA_PLAYLIST_ID", -2);
		}
		setResult(-2);
		TransparentActionBar actionBar = findViewById(R.id.actionBar);
		actionBar.setCenterText(R.string.playlist_editorname);
		actionBar.showBackButton();
		noSdCardView = findViewById(R.id.viewNoSdCard);
		scrollToSelected();

		// The hardware volume keys change the music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		playlistStore = new PlaylistManager(this);
		// Registers this activity for onPlaylistsChanged callbacks when the stored playlists
		// change.
		playlistStore.setListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Row 0 gets no menu. Rows 1 and up get Select and Play, and only real playlists (row 2
		// and up) also get Edit, Rename and Delete.
		if (info.position > 0) {
			menu.add(0, MENU_ITEM_SELECT_PLAYLIST, 0, R.string.context_menu_select);
			if (info.position >= 1) {
				menu.add(0, MENU_ITEM_SHOW_PLAYLIST, 0, R.string.context_menu_play);
				if (info.position >= 2) {
					menu.add(0, MENU_ITEM_PLAYLIST_DETAILS, 0, R.string.context_menu_edit);
					menu.add(0, MENU_ITEM_RENAME_PLAYLIST, 0, R.string.context_menu_rename);
					menu.add(0, MENU_ITEM_DELETE_PLAYLIST, 0, R.string.context_menu_delete);
				}
				ViewHolder holder = (ViewHolder) info.targetView.getTag();
				// The menu header repeats the title that getView drew for the row.
				menu.setHeaderTitle(holder.title.getText());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// One dialog serves both create and rename. onPrepareDialog fills it each time it is
		// shown, based on editingPlaylistId.
		case DIALOG_RENAME_PLAYLIST:
			View layout = getLayoutInflater().inflate(R.layout.playlist_name_dialog_layout, null);

			final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(layout).setTitle(R.string.dialog_new_playlist_title).create();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// On 2.2, show keyboard automatically
				alertDialog.setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						nameInput.requestFocus();
						InputMethodManager mgr = (InputMethodManager) PlaylistManagerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_new_playlist_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (playlistStore == null) {
						return;
					}
					boolean isNew = false;
					// For a new playlist, editingPlaylistId takes the id returned by
					// createPlaylist, so selectPlaylist below selects the new playlist.
					if (editingPlaylistId == -2) {
						isNew = true;
						editingPlaylistId = playlistStore.createPlaylist(nameInput.getText().toString().trim());
					} else {
						playlistStore.renamePlaylist(editingPlaylistId, nameInput.getText().toString().trim());
					}
					// Selecting and then marking dirty makes the next list change scroll to this
					// playlist. A new playlist is then opened in the details screen.
					selectPlaylist(editingPlaylistId);
					markDirty();
					if (isNew) {
						openPlaylistDetails(selectedPlaylistId);
					}
					dialog.dismiss();
				}
			});
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_new_playlist_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.setCancelable(true);
			alertDialog.setCanceledOnTouchOutside(true);
			// The listeners above use nameInput only when the dialog is shown or edited, and by
			// then it has been assigned here.
			nameInput = layout.findViewById(R.id.editTextPlaylistName);
			nameInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (playlistStore == null) {
						return;
					}
					String n = s.toString().trim();
					// OK is enabled only for a non-empty trimmed name that no playlist uses.
					// Example: renaming "Run" without changing the text makes getIdByName("Run")
					// return its own id instead of -2, so OK is disabled.
					boolean isValid = (!"".equals(n) && (playlistStore.getIdByName(n) == -2));
					Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					okBtn.setEnabled(isValid);
					View duplicate = layout.findViewById(R.id.textViewDuplicate);
					// The warning appears only for a non-empty name held by another playlist. An
					// unchanged name during a rename leaves OK disabled without a warning.
					duplicate.setVisibility((isValid || "".equals(n) || n.equals(originalName)) ? View.GONE : View.VISIBLE);
				}
			});
			dialog = alertDialog;
			break;
		case DIALOG_SHOW_PLAYLIST_SONGS:
			// Song preview dialog; its songs are set in onPrepareDialog.
			dialog = new SongPlayerDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Nulling the store makes the null checks in the adapter and handlers return early after
		// destruction.
		if (playlistStore != null) {
			playlistStore.close();
			playlistStore = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_RENAME_PLAYLIST:
			final AlertDialog alertDialog = (AlertDialog) dialog;
			// Creating starts with an empty field; renaming loads the playlist's current name.
			if (editingPlaylistId == -2) {
				originalName = null;
			} else if (playlistStore != null) {
				PlaylistSongs pl = playlistStore.getPlaylistById(editingPlaylistId, false);
				originalName = pl.getName();
				pl.close();
			}
			nameInput.setText((originalName == null) ? "" : originalName);
			// Selects the whole text, so typing replaces the prefilled name.
			nameInput.setSelection(0, nameInput.getText().length());
			nameInput.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					// The keyboard Done action, or Enter from a hardware key (IME_NULL with an
					// event), clicks OK only when the watcher left it enabled. Either way the
					// action is consumed.
					if ((actionId == EditorInfo.IME_ACTION_DONE) || ((actionId == EditorInfo.IME_NULL) && (event != null))) {
						Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (okBtn.isEnabled()) {
							okBtn.performClick();
						}
						return true;
					}
					return false;
				}
			});
			break;
		case DIALOG_SHOW_PLAYLIST_SONGS:
			// Fills the dialog with the ids that showPlaylistSongs stored.
			if (pendingSongs != null) {
				long[] songs = pendingSongs.getLongArray("songs");
				SongPlayerDialog playlistDialog = (SongPlayerDialog) dialog;
				playlistDialog.setSongs(getString(R.string.dialog_playing), null, songs, 0);
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 16 matches the request issued from onStart. A grant fills the list now, because
			// onResume skipped populateList while the request was pending. A denial or a cancelled
			// request leaves no adapter set.
			case 16: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					populateList();
					Log.e("Rowan", "Rowan permission was granted");

				} else {

					Log.e("Rowan", "Rowan permission not granted");

				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without mounted external storage, the list is hidden and the no-SD view is shown
		// instead.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			noSdCardView.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.INVISIBLE);
		} else {
			noSdCardView.setVisibility(View.GONE);
			// The list is filled here only when no request was issued, which means the permission
			// was already granted. Otherwise onRequestPermissionsResult fills it.
			if (!hasStoragePermission) {
				populateList();
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so the permission is checked again each time the screen becomes
		// visible.
		boolean result = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 16);
		if (result) {
			hasStoragePermission = true;
		} else {
			hasStoragePermission = false;
		}
	}

	private void confirmDelete(final long playlistId) {
		if (playlistStore == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The back key cannot dismiss this dialog, and the message names the playlist.
		builder.setMessage(getString(R.string.playlist_delete_confirm, playlistStore.getPlaylistById(playlistId, false).getName())).setCancelable(false)
				.setPositiveButton(R.string.playlist_delete_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (playlistStore.deletePlaylist(playlistId)) {
							// If the deleted playlist was the selected one, the selection moves to
							// id -1, the adapter's row 1 entry.
							if (selectedPlaylistId == playlistId) {
								selectPlaylist(-1);
							}
							Toast.makeText(PlaylistManagerActivity.this, R.string.toast_playlist_deleted, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(PlaylistManagerActivity.this, R.string.toast_playlist_delete_error, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.playlist_delete_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.setTitle(R.string.playlist_delete_title);
		alert.show();
	}

	/**
	 * Show option to start playback of selected playlist
	 */
	@SuppressWarnings("deprecation")
	private void startPlayback() {
		TransparentActionBar ab = findViewById(R.id.actionBar);
		// The accept button is added only while the background service has active instances.
		if (RunnerBackgroundService.hasActiveInstances()) {
			ab.setRightButton(R.drawable.ic_navigation_accept, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaylistManagerActivity.this);
					// Music is switched on in settings before command 1 is sent to the service,
					// and then the screen closes.
					if (!prefs.getBoolean("settings_music", true)) {
						SharedPreferences.Editor prefsWriter = prefs.edit();
						prefsWriter.putBoolean("settings_music", true);
						prefsWriter.commit();
					}
					Intent intent = new Intent(PlaylistManagerActivity.this, RunnerBackgroundService.class);
					intent.putExtra("EXTRA_PLAYER_COMMAND", 1);
					ServiceLauncher.startService(intent, PlaylistManagerActivity.this);
					finish();
				}
			});
		}
	}

	private void populateList() {
		// Builds a new adapter on each call and makes the list visible again after onResume may
		// have hidden it. The activity supplies row menus through onCreateContextMenu.
		adapter = new PlaylistAdapter(this);
		ListView lv = getListView();
		lv.setVisibility(View.VISIBLE);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(adapter);
		lv.setOnCreateContextMenuListener(this);
	}

	@Override
	public void onPlaylistsChanged(PlaylistManager manager) {
		// Redraws for any store change, but scrolls only once after markDirty.
		adapter.notifyDataSetChanged();
		if (needsRefresh) {
			needsRefresh = false;
			scrollToSelected();
		}
	}

	/**
	 * Scroll to the selected playlist on the next list change.
	 */
	protected void markDirty() {
		needsRefresh = true;
	}

	protected void showPlaylistSongs(long playlistId) {
		if (playlistStore == null) {
			return;
		}
		long[] playlistSongs = playlistStore.getPlaylistById(playlistId, false).getSongIds();
		// When getSongIds returns null, no dialog is shown.
		if (playlistSongs != null) {
			pendingSongs = new Bundle();
			pendingSongs.putLongArray("songs", playlistSongs);
			try {
				showDialog(DIALOG_SHOW_PLAYLIST_SONGS);
			} catch (Exception e) {
			}
		}
	}

	private void selectPlaylist(long playlistId) {
		// The accept button is offered only when the selection actually changes.
		if (selectedPlaylistId != playlistId) {
			startPlayback();
		}
		selectedPlaylistId = playlistId;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsWriter = prefs.edit();
		// Writing -2 and then the id, with a commit after each, changes the stored value twice.
		// SharedPreferences listeners are told only of changed values, so this notifies them even
		// when the same id is picked again.
		prefsWriter.putLong("settings_playlist", -2);
		prefsWriter.commit();
		prefsWriter.putLong("settings_playlist", selectedPlaylistId);
		prefsWriter.commit();
	}

	protected void showCreateDialog() {
		// -2 makes the shared name dialog create a new playlist.
		editingPlaylistId = -2;
		try {
			showDialog(DIALOG_RENAME_PLAYLIST);
			// The event is logged only if showDialog does not throw.
			FlurryAgent.logEvent("MUSIC_PLAYLIST_CREATE");
		} catch (Exception e) {
		}
	}

	protected void openPlaylistDetails(long playlistId) {
		if (playlistStore == null) {
			return;
		}
		PlaylistSongs pl = playlistStore.getPlaylistById(playlistId, false);
		// An unknown id opens nothing.
		if (pl == null) {
			return;
		}
		String name = pl.getName();
		pl.close();
		Intent intent = new Intent().setClass(this, PlayListDetailsActivity.class);
		intent.putExtra("EXTRA_PLAYLIST_ID", playlistId);
		intent.putExtra("EXTRA_PLAYLIST_NAME", name);
		startActivityForResult(intent, REQUEST_TRACKS);
	}

	public void scrollToSelected() {
		if ((playlistStore != null) && (selectedPlaylistId != -2)) {
			// Adds the two fixed rows, so a playlist at store index 0 is list row 2.
			getListView().setSelection(playlistStore.getPositionById(selectedPlaylistId) + 2);
		}
	}

	protected void onPlaylistPicked(int position, long id) {
		// Row 0 opens the create dialog. Any other row selects its id, and the list is redrawn so
		// the speaker icon moves.
		if (position == 0) {
			showCreateDialog();
		} else {
			selectPlaylist(id);
			adapter.notifyDataSetChanged();
		}
	}

	private boolean requestPermission(String permission, int requestId) {
		// Returns true when the permission was missing and a request was issued (both branches
		// request the same way), and false when it was already granted. The answer arrives in
		// onRequestPermissionsResult under requestId.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			//Permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){

				//Rationale case; request the same way
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);

			} else {

				//Request permission
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);

			}
			//Permission was requested
			return true;
		}

		//Permission already granted
		return false;
	}
}
