/*
 * Started as an Android service, it checks for a stored robot connection and network, then asks
 * robotTasks to load the offline session with pollingCallback. The callback replaces the local
 * Document, Folder, Label and Tag tables with the delivered home structure in one transaction. It
 * then compares old and new documents to delete stale offline files and collect the ones to fetch.
 * Downloads run through documentDownloader with a DownloadCallback, which updates the session
 * state and saves the connection when the chain ends. OFFLINE_SYNC_COMPLETED is broadcast once
 * tables and files are reconciled and any download chain has been started, or right after an empty
 * response wipes the data.
 */
package com.dorvovex.docsafe.ui.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.j256.ormlite.misc.TransactionManager;
import com.dorvovex.docsafe.services.network.NetworkStatus;
import com.dorvovex.docsafe.services.provider.RobotDatabaseHelper;
import com.dorvovex.docsafe.ui.helper.FileUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.service.RoboService;
import roboguice.util.Ln;

import unnamed.DocsafeError;
import unnamed.Document;
import unnamed.DocumentTasks;
import unnamed.Folder;
import unnamed.HomeStructureResponse;
import unnamed.Label;
import unnamed.RobotConnection;
import unnamed.RobotTasks;
import unnamed.ServiceTaskBase;
import unnamed.Tag;

public final class OfflineSyncingService extends RoboService {

	@Inject
	private RobotTasks robotTasks;
	@Inject
	private FileUtils fileHelper;
	@Inject
	private NetworkStatus networkStatus;
	@Inject
	private RobotDatabaseHelper databaseHelper;
	@Inject
	private DocumentTasks documentDownloader;

	/**
	 * Receives the result of loadOfflineSession. Errors that handleSessionError does not take are
	 * only logged, and no completion broadcast is sent on any error path.
	 */
	private final RobotTasks.OfflineDataCallback pollingCallback = new RobotTasks.OfflineDataCallback() {
		@Override
		public void onError(DocsafeError error) {
			boolean handledError = robotTasks.handleSessionError(error);
			if (!handledError) {
				Ln.i("Unable to retrieve offline session data because of error %s, skipping...", error);
			}
		}
		@Override
		public void onOfflineData(final HomeStructureResponse offlineData) {
			try {
				robotTasks.markSessionValid();
				// A null or empty response counts as a valid session with nothing offline: all
				// offline data is removed and completion is broadcast without touching the tables
				// or downloads here.
				if (offlineData == null || offlineData.isEmpty()) {
					Ln.i("Accessible home structure delivered an empty response, files and entities will be deleted");
					robotTasks.deleteOfflineData();
					sendBroadcast(new Intent("OFFLINE_SYNC_COMPLETED"));
					return;
				}

				// Read before the transaction recreates the Document table, since the comparison
				// below needs the previous rows.
				final List<Document> oldAvailableDocuments = databaseHelper.getDao(Document.class).queryForAll();
				final List<Document> newAvailableDocuments = offlineData.getDocuments();

				// Each table is dropped and refilled inside one transaction, so an exception rolls
				// back all four instead of leaving some emptied; the delivered groups fill the Tag
				// table.
				Callable c = new Callable() {
					@Override
					public Object call() throws Exception {
						Ln.i("Starting offline database sync transaction...");
						databaseHelper.recreateTable(Document.class);
						databaseHelper.createOrUpdateAll(newAvailableDocuments, Document.class);
						databaseHelper.recreateTable(Folder.class);
						databaseHelper.createOrUpdateAll(offlineData.getFolders(), Folder.class);
						databaseHelper.recreateTable(Label.class);
						databaseHelper.createOrUpdateAll(offlineData.getLabels(), Label.class);
						databaseHelper.recreateTable(Tag.class);
						databaseHelper.createOrUpdateAll(offlineData.getGroups(), Tag.class);
						Ln.i("Completed offline database sync");
						return null;
					}
				};
				// A failure here, like one in the initial query, lands in the SQLException handler
				// and skips all file work and the broadcast.
				TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), c);

				// Calculate documents to be downloaded and delete obsolete files
				List<Document> filesToDownload = new ArrayList<>();
				// Collects the offline path of every delivered document, wanted offline or not, so
				// the directory sweep keeps exactly these.
				List<File> expectedFiles = new ArrayList<>(newAvailableDocuments.size());
				for (Document oldDocument : oldAvailableDocuments) {
					// Matching uses Document equality, and indexOf fetches the delivered entry
					// equal to the stored one.
					if (newAvailableDocuments.contains(oldDocument)) {
						Document newDocument = newAvailableDocuments.get(newAvailableDocuments.indexOf(oldDocument));
						// A changed revision, or one appearing where there was none, forces a
						// fresh download if the document is available offline. A revision dropping
						// to null keeps the existing file.
						if ((oldDocument.getRevision() != null && !oldDocument.getRevision().equals(newDocument.getRevision()))
								|| (oldDocument.getRevision() == null && newDocument.getRevision() != null))
						{
							FileUtils.deleteFile(fileHelper.getOfflineFile(oldDocument));
							if (newDocument.isAvailableOffline()) {
								filesToDownload.add(newDocument);
							}
						}
					}
					else {
						// A document that is no longer delivered loses its offline file.
						FileUtils.deleteFile(fileHelper.getOfflineFile(oldDocument));
					}
				}

				// Add new documents to be downloaded and keep expected files
				for (Document newDocument : newAvailableDocuments) {
					File newDocumentFile = fileHelper.getOfflineFile(newDocument);
					expectedFiles.add(newDocumentFile);
					// A known document whose file is already on disk is left as is, and one queued
					// above is not queued twice.
					if (oldAvailableDocuments.contains(newDocument) && newDocumentFile.exists()) {
						continue;
					}
					else if (!newDocument.isAvailableOffline() || filesToDownload.contains(newDocument)) {
						continue;
					}
					else {
						// Reached by a new document, or a known one whose file is missing, that is
						// available offline. Example: stored revision 3, delivered 4: the first
						// loop deleted the file and queued it, so here the file is gone but the
						// queue check skips it, and it is queued once.
						FileUtils.deleteFile(newDocumentFile);
						filesToDownload.add(newDocument);
					}
				}

				// Removes anything in the offline directory whose path matches no delivered
				// document.
				for (File f : fileHelper.getInternalDir("offline").listFiles()) {
					if (!expectedFiles.contains(f)) {
						FileUtils.deleteFile(f);
					}
				}
				
				Ln.i("Offline document files to download #%d", filesToDownload.size());
				
				// Start the download chain
				if (!filesToDownload.isEmpty()) {
					RobotConnection connection = robotTasks.getRobotConnection();
					// Built before the download starts, so its file count is the one from before
					// downloading.
					DownloadCallback callback = new DownloadCallback(connection);
					documentDownloader.downloadOffline(connection, filesToDownload, callback);
				}

				Ln.i("Offline document summary count before #%s after #%s", oldAvailableDocuments.size(),
						newAvailableDocuments.size());
				Ln.i("Offline polling task completed");
				sendBroadcast(new Intent("OFFLINE_SYNC_COMPLETED"));
			}
			catch (SQLException e) {
				// Also catches a failure of the initial document query.
				Ln.e(e, "Offline database sync transaction failed");
			}
			catch (Exception e) {
				Ln.e(e, "Offline sync failed");
			}
		}
	};

	/**
	 * Ends a download chain. On success or error it updates the session state and persists the
	 * connection.
	 */
	private final class DownloadCallback implements ServiceTaskBase.SuccessCallback {

		private RobotConnection connection;
		/**
		 * Offline directory size when the chain began, used only for the completion log.
		 */
		private int initialFileCount;

		public DownloadCallback(RobotConnection connection) {
			this.connection = connection;
			this.initialFileCount = fileHelper.getInternalDir("offline").listFiles().length;
		}

		@Override
		public void onSuccess() {
			robotTasks.markSessionValid();
			finishDownload();
		}

		@Override
		public void onError(DocsafeError error) {
			robotTasks.handleSessionError(error);
			// Both outcomes save the connection, whether or not the error was handled.
			finishDownload();
		}

		private void finishDownload() {
			databaseHelper.createOrUpdate(connection, RobotConnection.class);
			int finalFileCount = fileHelper.getInternalDir("offline").listFiles().length;
			Ln.i("Offline download document files completed. Before #%s after #%s", initialFileCount, finalFileCount);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without a stored connection or network nothing is loaded; both returns use
		// START_NOT_STICKY, so the system does not restart the service after killing it.
		RobotConnection robotConnection = robotTasks.getRobotConnection();
		boolean networkConnected = networkStatus.isNetworkAvailable();
		if (robotConnection == null || !networkConnected) {
			Ln.i("Skipping offline polling task, networkConnected [%s], robotConnection [%s]", networkConnected,
					robotConnection);
			return Service.START_NOT_STICKY;
		}
		Ln.i("Starting offline polling task for robotConnection [%s]", robotConnection);
		robotTasks.loadOfflineSession(robotConnection, pollingCallback);
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; work starts only through start commands.
		return null;
	}
}
