/*
 * Shows one row per map area and lets the user download, continue, upgrade, delete or interrupt
 * map files through a bound download service. onCreate picks the area lists from the "maps" intent
 * extra, binds the service and wires the row views. refreshAreaViews rebuilds every row's label
 * from the service's queue and progress and from the files found on internal or SD storage; it
 * runs on resume, on connection and on each progress event. A tap on a row opens a popup whose
 * choices follow the same state checks, and the chosen item enqueues, deletes or cancels through
 * the service. Both paths rely on row index i matching areaItems index i.
 */
package com.ralrovex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralrovex.common.MapDownloads.MapEntry;
import com.ralrovex.common.MapDownloads.StorageLocation;
import com.ralrovex.common.MapDownloads.StorageLocation.StorageType;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends Activity implements RalrovexDownloadService.ProgressListener
{
	/**
	 * Row views, indexed in step with areaItems; clicks are matched to a row by comparing view ids
	 * against this array.
	 */
	TextView areaViews[];
	/**
	 * Views the popup menu is anchored to, one per row; in the seven-row layout they are the row
	 * views themselves.
	 */
	TextView popupAnchorViews[];

	/**
	 * Null until onServiceConnected runs and again after disconnect or onDestroy, so every use
	 * outside the popup handler checks it first.
	 */
	private RalrovexDownloadService downloadService;
	/**
	 * Holds bindService's return value so unbindService is called only after a bind that
	 * succeeded.
	 */
	boolean serviceBound = false;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			downloadService = ((RalrovexDownloadService.LocalBinder) service).getService();
			// Registers for progress events, which arrive in onEvent and repaint every row.
			downloadService.attachListener(DownloadActivity.this);
			// Rows drawn before the connection could not show queue or progress state, so they are
			// redrawn now.
			refreshAreaViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			downloadService.detachListener();
			downloadService = null;
		}
	};

	AreaClickListener areaClickListener = new AreaClickListener();

	/**
	 * One list of map entries per row; entry 0 is the one offered for download, while a later
	 * entry found on disk makes the row show an upgrade.
	 */
	ArrayList<ArrayList<MapEntry>> areaItems = null;

	/**
	 * Set from the "maps" extra and may be null; every comparison puts the literal first so a null
	 * value just falls through to the default branch.
	 */
	String mapsType = "";

	/**
	 * Only decides whether a stored map's date is added to the label for "property" maps.
	 */
	boolean fromMmlApp = false;

	private void showDiskSpaceError()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.no_disk_space_left);
		builder.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Requires onCreate to have filled areaViews, and areaItems to hold a non-empty list for every
	 * row.
	 */
	private void refreshAreaViews()
	{
		for (int i = 0; i < areaViews.length; i++)
		{
			areaViews[i].setBackgroundColor(Color.TRANSPARENT);

			ArrayList<MapEntry> items = areaItems.get(i);

			// Queue and download state are checked against entry 0 only, the entry that enqueue is
			// given for a fresh download.
			if (downloadService != null && downloadService.isQueued(items.get(0)))
			{
				areaViews[i].setText(R.string.in_download_queue);
			} else
			{
				if (downloadService != null && downloadService.isDownloading(items.get(0)))
				{
					areaViews[i].setText(getString(R.string.area_downloading) + " " + (int) downloadService.getProgress() + "%");
				} else
				{
					int firstAvailable = findFirstAvailable(items);

					MapEntry selectedMapEntry = null;
					StorageLocation storage = null;

					// Stays -1 when no entry is on disk, when the storage type is neither internal
					// nor SD, or when the file is missing, so all these cases show the download
					// label.
					int countParts = -1;
					if (firstAvailable > -1)
					{
						selectedMapEntry = items.get(firstAvailable);
						storage = MapDownloads.findMapFile(selectedMapEntry, this);

						String storagePath = null;

						// The row path is rebuilt from the storage type rather than taken from
						// findMapFile, because countParts needs the storage root.
						if (storage.storage == StorageLocation.StorageType.InternalMassStorage)
						{
							storagePath = StorageUtil.getInternalStoragePath(this);
						} else if (storage.storage == StorageLocation.StorageType.SDCardMassStorage)
						{
							storagePath = StorageUtil.getSdCardPath(this);
						}

						String mapFilePath = MapDownloads.getFileName(selectedMapEntry);

						if (storagePath != null && new File(storagePath, mapFilePath).exists())
						{
							countParts = MapDownloads.countParts(selectedMapEntry, storagePath);
						}
					}

					if (countParts == -1)
					{
						//not downloaded
						areaViews[i].setText(getString(R.string.download) + " (" + StorageUtil.formatSize(items.get(0).size) + ")");
						// Only a row that is not on disk is darkened; every row is reset to
						// transparent first, so a row that gains a file loses the shade on the
						// next refresh.
						areaViews[i].setBackgroundColor(Color.argb(128, 0, 0, 0));
					} else if (countParts == -2)
					{
						// A file found for a later entry means entry 0 is not on disk, so an
						// upgrade is offered instead of a storage label.
						if (firstAvailable != 0)
						{
							areaViews[i].setText(R.string.upgrade_available);
						} else
						{
							// storage is non-null here because countParts can only be -2 after
							// firstAvailable was at least 0.
							if (storage.storage == StorageLocation.StorageType.InternalMassStorage)
							{
								if ("property".equals(mapsType) && fromMmlApp)
								{
									areaViews[i].setText(getString(R.string.in_internal_memory) + " (" + selectedMapEntry.date + ")");
								} else
								{
									areaViews[i].setText(R.string.in_internal_memory);
								}
							} else if (storage.storage == StorageLocation.StorageType.SDCardMassStorage)
							{
								if ("property".equals(mapsType) && fromMmlApp)
								{
									areaViews[i].setText(getString(R.string.in_memory_card) + " (" + selectedMapEntry.date + ")");
								} else
								{
									areaViews[i].setText(R.string.in_memory_card);
								}
							}
						}
					} else if (countParts == -3)
					{
						areaViews[i].setText(R.string.error_in_downloading);
					} else
					{
						// Checks the entry actually on disk, which can differ from entry 0 used at
						// the top of the loop.
						if (downloadService != null && downloadService.isDownloading(selectedMapEntry))
						{
							areaViews[i].setText(getString(R.string.area_downloading) + " " + (int) downloadService.getProgress() + "%");
						} else
						{
							// Percent is countParts times 16777216 bytes over the entry size, e.g.
							// 3 parts of a 100663296-byte entry gives 3*16777216*100/100663296 =
							// 50%.
							areaViews[i].setText(getString(R.string.download_interrupted) + " "
									+ (int) (countParts * 16777216L * 100.0 / selectedMapEntry.size) + "%");
						}
					}
				}
			}
		}
	}

	/**
	 * Scans entries in order and returns the first index whose file location is not Error and
	 * exists; returns -1 for an empty list or when none is on disk.
	 */
	public int findFirstAvailable(ArrayList<MapEntry> items)
	{
		for (int j = 0; j < items.size(); j++)
		{
			StorageLocation mapFileStorageLocation = MapDownloads.findMapFile(items.get(j), this);
			if (mapFileStorageLocation.storage != StorageType.Error && new File(mapFileStorageLocation.path).exists())
			{
				return j;
			}
		}
		return -1;
	}

	/**
	 * Binding uses flags 0, without BIND_AUTO_CREATE, so the service must already exist; it is
	 * started first when not running, and being started also keeps it alive after this activity
	 * unbinds.
	 */
	void bindDownloadService()
	{
		Intent intent = new Intent(this, RalrovexDownloadService.class);
		if (!RalrovexDownloadService.isServiceRunning(this))
		{
			startService(intent);
		}
		serviceBound = bindService(intent, serviceConnection, 0);
	}

	/**
	 * Every progress event repaints all rows, not only the one being downloaded.
	 */
	@Override
	public void onEvent(ProgressEvent progressEvent)
	{
		refreshAreaViews();
	}

	void unbindDownloadService()
	{
		if (serviceBound)
		{
			// The listener is detached before unbinding so the service stops calling back into
			// this activity.
			if (downloadService != null)
				downloadService.detachListener();

			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// RESULT_OK is set up front, so the caller gets it however the activity is closed.
		setResult(Activity.RESULT_OK, new Intent());

		Intent intent = getIntent();
		mapsType = intent.getStringExtra("maps");
		if (intent.getStringExtra("mmlapp") != null)
		{
			fromMmlApp = true;
		} else
		{
			fromMmlApp = false;
		}
		if ("property".equals(mapsType))
		{
			areaItems = MapDownloads.getPropertyMapsA();
		} else if ("field".equals(mapsType))
		{
			areaItems = MapDownloads.getPropertyMapsB();
		} else if ("sea".equals(mapsType))
		{
			areaItems = MapDownloads.getSeaMaps();
		} else if ("terrain".equals(mapsType))
		{
			areaItems = MapDownloads.getAreaMaps();
		} else if ("roadgraph".equals(mapsType))
		{
			areaItems = MapDownloads.getRoutingGraphs();
		}
		else// Default map set
		{
			areaItems = MapDownloads.getAreaMapsNew();
		}

		// Binding happens before the views exist, which is fine because the connection callback is
		// delivered on the main thread after onCreate has returned.
		bindDownloadService();

		// These two map types use a single-row layout whose popup anchor is a separate view from
		// the row.
		if ("sea".equals(mapsType) || "roadgraph".equals(mapsType))
		{
			setContentView(R.layout.activity_download_sea);
			setTitle(R.string.download_maps);

			areaViews = new TextView[1];
			popupAnchorViews = new TextView[1];

			areaViews[0] = (TextView) findViewById(R.id.area1);
			popupAnchorViews[0] = (TextView) findViewById(R.id.popupAnchor);
		} else
		{
			setContentView(R.layout.activity_download);
			setTitle(R.string.download_maps);

			areaViews = new TextView[7];
			areaViews[0] = (TextView) findViewById(R.id.area1);
			areaViews[1] = (TextView) findViewById(R.id.area2);
			areaViews[2] = (TextView) findViewById(R.id.area3);
			areaViews[3] = (TextView) findViewById(R.id.area4);
			areaViews[4] = (TextView) findViewById(R.id.area5);
			areaViews[5] = (TextView) findViewById(R.id.area6);
			areaViews[6] = (TextView) findViewById(R.id.area7);

			popupAnchorViews = new TextView[7];
			popupAnchorViews[0] = (TextView) findViewById(R.id.area1);
			popupAnchorViews[1] = (TextView) findViewById(R.id.area2);
			popupAnchorViews[2] = (TextView) findViewById(R.id.area3);
			popupAnchorViews[3] = (TextView) findViewById(R.id.area4);
			popupAnchorViews[4] = (TextView) findViewById(R.id.area5);
			popupAnchorViews[5] = (TextView) findViewById(R.id.area6);
			popupAnchorViews[6] = (TextView) findViewById(R.id.area7);
		}

		// One shared listener serves every row and tells them apart by view id.
		for (int i = 0; i < areaViews.length; i++)
		{
			areaViews[i].setOnClickListener(areaClickListener);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.download, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
		unbindDownloadService();
		// Cleared so a late callback or event cannot reach the released service through this
		// field.
		downloadService = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rows are refreshed on every resume, since files may have changed while the activity was
		// hidden.
		refreshAreaViews();
	}

	class AreaClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// Taps are ignored until the service is connected, because every menu action calls it.
			if (downloadService != null)
			{
				for (int i = 0; i < areaViews.length; i++)
				{
					if (areaViews[i].getId() == view.getId())
					{
						PopupMenu popup = new PopupMenu(DownloadActivity.this, popupAnchorViews[i]);

						ArrayList<MapEntry> items = areaItems.get(i);

						// Queued and downloading rows get only the interrupt choice; the other
						// states mirror the labels in refreshAreaViews.
						if (downloadService.isQueued(items.get(0)))
						{
							popup.getMenu().add(Menu.NONE, itemCancel, Menu.NONE, getString(R.string.interrupt));
						} else if (downloadService.isDownloading(items.get(0)))
						{
							popup.getMenu().add(Menu.NONE, itemCancel, Menu.NONE, getString(R.string.interrupt));
						} else
						{
							int firstAvailable = findFirstAvailable(items);

							MapEntry selectedMapEntry = null;

							int countParts = -1;
							if (firstAvailable > -1)
							{
								selectedMapEntry = items.get(firstAvailable);
								StorageLocation storage = MapDownloads.findMapFile(selectedMapEntry, DownloadActivity.this);

								String storagePath = null;

								if (storage.storage == StorageLocation.StorageType.InternalMassStorage)
								{
									storagePath = StorageUtil.getInternalStoragePath(DownloadActivity.this);
								} else if (storage.storage == StorageLocation.StorageType.SDCardMassStorage)
								{
									storagePath = StorageUtil.getSdCardPath(DownloadActivity.this);
								}

								String mapFilePath = MapDownloads.getFileName(selectedMapEntry);

								if (storagePath != null && new File(storagePath, mapFilePath).exists())
								{
									countParts = MapDownloads.countParts(selectedMapEntry, storagePath);
								}
							}

							if (countParts == -1)
							{
								//STATE: NOT DOWNLOADED
								popup.getMenu().add(Menu.NONE, downloadInternalMemory, Menu.NONE, getString(R.string.download));
								// The SD card choice appears only when an SD card path is
								// reported.
								if (StorageUtil.getSdCardPath(DownloadActivity.this) != null)
								{
									popup.getMenu().add(Menu.NONE, downloadSDCard, Menu.NONE, getString(R.string.download_sdcard));
								}
							} else if (countParts == -2)
							{
								//STATE: DOWNLOADED
								if (firstAvailable != 0)
								{
									popup.getMenu().add(Menu.NONE, update, Menu.NONE, getString(R.string.upgrade));
								}
								popup.getMenu().add(Menu.NONE, itemDelete, Menu.NONE, getString(R.string.delete));
							} else if (countParts == -3)
							{
								//STATE: DOWNLOAD ERROR
								popup.getMenu().add(Menu.NONE, itemDelete, Menu.NONE, getString(R.string.delete));
							} else
							{
								//STATE: INTERRUPTED
								if (firstAvailable == 0)
								{
									popup.getMenu().add(Menu.NONE, itemDownloadContinue, Menu.NONE, getString(R.string.continue_download));
								} else
								{
									popup.getMenu().add(Menu.NONE, update, Menu.NONE, getString(R.string.upgrade));
								}
								popup.getMenu().add(Menu.NONE, itemDelete, Menu.NONE, getString(R.string.delete));
							}
						}

						// Copied into a final local so the anonymous menu listener can use the row
						// index.
						final int index = i;

						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
						{
							@Override
							public boolean onMenuItemClick(MenuItem item)
							{
								switch (item.getItemId())
								{
								case downloadInternalMemory:
								case downloadSDCard:
									String path;
									if (item.getItemId() == downloadSDCard)
									{
										path = StorageUtil.getSdCardPath(DownloadActivity.this);
									} else
									{
										path = StorageUtil.getInternalStoragePath(DownloadActivity.this);
									}
									MapEntry mapEntry = areaItems.get(index).get(0);

									long size = StorageUtil.getAvailableSpace(path);

									// Requires strictly more free bytes than the entry size on the
									// chosen storage.
									if (size > mapEntry.size)
									{
										try
										{
											downloadService.enqueue(mapEntry, path);
											// Shown as queued only when enqueue returned.
											areaViews[index].setText(R.string.in_download_queue);
										} catch (Exception e)
										{
											Log.d("RalrovexDownload", "e:" + e.toString());
										}
									} else
									{
										showDiskSpaceError();
									}

									break;
								case itemDelete:
									ArrayList<MapEntry> deleteItems = areaItems.get(index);
									int deleteIndex = findFirstAvailable(deleteItems);
									// Deletes the entry found on disk, which may be an older one
									// rather than entry 0.
									StorageLocation mapFileStorageLocation = MapDownloads.findMapFile(areaItems.get(index).get(deleteIndex), DownloadActivity.this);
									if (mapFileStorageLocation.storage != StorageType.Error)
									{
										new File(mapFileStorageLocation.path).delete();
									}
									// Redraws at once because deletion sends no progress event.
									refreshAreaViews();
									break;
								case update:
									ArrayList<MapEntry> items = areaItems.get(index);
									int firstAvailable = findFirstAvailable(items);
									StorageLocation oldLocation = MapDownloads.findMapFile(items.get(firstAvailable), DownloadActivity.this);
									String upgradePath = null;
									if (oldLocation.storage == StorageType.InternalMassStorage)
									{
										upgradePath = StorageUtil.getInternalStoragePath(DownloadActivity.this);
									} else if (oldLocation.storage == StorageType.SDCardMassStorage)
									{
										upgradePath = StorageUtil.getSdCardPath(DownloadActivity.this);
									}

									// the old version's space is freed before the new one is downloaded
									if (StorageUtil.getAvailableSpace(upgradePath) + items.get(firstAvailable).size > items.get(0).size)
									{

										if (oldLocation.storage != StorageType.Error)
										{
											// The old file is removed before enqueueing, so the
											// row shows no stored map until the new download
											// finishes.
											new File(oldLocation.path).delete();
										}
										downloadService.enqueue(items.get(0), upgradePath);
										areaViews[index].setText(R.string.in_download_queue);
									} else
									{
										showDiskSpaceError();
									}
									break;
								case itemDownloadContinue:
									MapEntry partialEntry = areaItems.get(index).get(0);

									StorageLocation partialLocation = MapDownloads.findMapFile(partialEntry, DownloadActivity.this);

									// Bytes already written are subtracted from the entry size, so
									// a 100 MB entry with 60 MB on disk needs more than 40 MB
									// free.
									long fileSize = new File(partialLocation.path).length();

									if (StorageUtil.getAvailableSpace(partialLocation.path) > partialEntry.size - fileSize)
									{
										// Any storage type other than internal resumes on the SD
										// card path.
										if (partialLocation.storage == StorageLocation.StorageType.InternalMassStorage)
										{
											downloadService.enqueue(areaItems.get(index).get(0), StorageUtil.getInternalStoragePath(DownloadActivity.this));
										} else
										{
											downloadService.enqueue(areaItems.get(index).get(0), StorageUtil.getSdCardPath(DownloadActivity.this));
										}
									} else
									{
										showDiskSpaceError();
									}
									break;
								case itemCancel:
									// Cancels entry 0, the same entry the queued and downloading
									// checks use.
									downloadService.cancelDownload(areaItems.get(index).get(0));
									break;
								}
								// Returns false whichever item was handled.
								return false;
							}
						});
						popup.show();
					}
				}
			}
		}
	}

	/**
	 * Menu item ids used both when adding popup items and in the switch; they must stay distinct,
	 * and their values carry no other meaning.
	 */
	public static final int itemCancel = 4;

	public static final int downloadInternalMemory = 1;
	public static final int downloadSDCard = 6;
	public static final int itemDelete = 2;
	public static final int itemDownloadContinue = 5;
	public static final int update = 7;

}
