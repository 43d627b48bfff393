/*
 * Runs message sync per activated line through a process-wide singleton. initialize() must come
 * first, because it sets the context, worker pool and worker map that every other method uses.
 * start(), push() and purge() register a MsgSearchWorker in mSearchWorkers and drive it. The
 * SearchListener callbacks remove finished or failed workers and report to MsgSyncCallback only
 * once the map is empty. The map therefore doubles as a busy flag: a non-empty map makes start()
 * retry later through SyncAlarm and makes purge() retry after ten seconds.
 */
package com.lge.jansky.msgsync.agent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lge.jansky.msgsync.MsgSyncCallback;
import com.lge.jansky.msgsync.SyncAlarm;
import com.lge.jansky.msgsync.client.MsgSyncClientError;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MsgSyncAgent implements MsgSearchWorker.SearchListener {
	private static MsgSyncAgent sMsgSyncAgent = null;

	private Context mContext = null;
	private ThreadPool mThreadPool = null;
	/**
	 * Workers keyed by line id; key -1 holds the push worker and key 0 the purge worker, next to
	 * the real line ids added by start().
	 */
	private ConcurrentHashMap<Long, MsgSearchWorker> mSearchWorkers = null;

	/**
	 * Each scheduler is single-threaded, so delayed purges of one kind run one at a time; this one
	 * serves msgType 2 and mCallLogScheduler serves every other type.
	 */
	private final ScheduledExecutorService mMessageScheduler = Executors.newSingleThreadScheduledExecutor();
	private final ScheduledExecutorService mCallLogScheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Last scheduled msgType 2 purge, kept so that a new request can cancel one that is still
	 * pending.
	 */
	private static Future<?> sPurgeHandler = null;

	private MsgSyncAgent() {
	}

	public static synchronized MsgSyncAgent getInstance() {
		if (sMsgSyncAgent == null) {
			sMsgSyncAgent = new MsgSyncAgent();
		}
		return sMsgSyncAgent;
	}

	public void initialize(Context context) {
		Logger.V("initialize");
		mContext = context.getApplicationContext();
		mThreadPool = ThreadPool.create("Message Sync Agent", 6);
		mSearchWorkers = new ConcurrentHashMap<Long, MsgSearchWorker>();
	}

	public void terminate() {
		Logger.V("terminate");
		if (mThreadPool != null) {
			mThreadPool.destroy();
		}
		mMessageScheduler.shutdown();
		mCallLogScheduler.shutdown();
	}

	public void start(final int clientId, final int msgType) {
		Logger.D("start (clientId=%d)", clientId);

		boolean isAvailLine = true;
		MyLinesDB2 linedb = new MyLinesDB2(mContext);
		final ArrayList<MyLinesDB2.MyLine> lines = linedb.getActivatedLines();

		setSyncState(msgType);

		if (isConnected() && isImsRegistration()) {
			if (lines.size() > 0) {
				// multiple start(service start)
				if (mSearchWorkers.size() != 0) {
					Logger.D("sync is running (clientId=%d), mSearchWorkers size = %d", clientId,
							mSearchWorkers.size());
					SyncAlarm.retryAlarm(mContext, msgType);
					return;
				}

				for (final MyLinesDB2.MyLine line : lines) {
					isAvailLine = true;

					// voice sync types skip lines whose VVM status is 0
					if (msgType == 4 || msgType == 8) {
						Logger.D("(line id =%d) (line VvmStatus =%d)", line.getId(), line.getVvmStatus());
						if (line.getVvmStatus() == 0) {
							isAvailLine = false;
						}
					}

					if (isAvailLine) {
						// The worker goes into the map before runSearch queues its task, because
						// that task looks the worker up by line id on the pool thread.
						mSearchWorkers.put(line.getId(), new MsgSearchWorker(mContext, line, this));
						Logger.D("start (line id =%d)", line.getId());
						runSearch(line, msgType);
					}
				}

				// if at least one line sync was started
				if (mSearchWorkers.size() > 0) {
					MsgSyncCallback.getInstance().onSyncStarted(clientId);
					SyncAlarm.setAlarm(mContext, msgType);
				} else {
					MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
				}
			} else {
				MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
			}
		} else {
			MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_NETWORK_FAILURE.getValue(), null);
		}
	}

	public void stop(int clientId) {
		Logger.D("stop (clientId=%d), %d", clientId, mSearchWorkers.size());
		if (mSearchWorkers.size() == 0) {
			return;
		}
		for (final MsgSearchWorker worker : mSearchWorkers.values()) {
			worker.stop();
		}
		mSearchWorkers.clear();
	}

	public void push(String msg) {
		Logger.D("push");

		long lineId = -1;
		// A new push worker with no line replaces any earlier one under key -1; the callbacks map
		// its null line back to -1.
		mSearchWorkers.put(lineId, new MsgSearchWorker(mContext, null, this));
		MsgSearchWorker worker = mSearchWorkers.get(lineId);
		worker.push(msg);
	}

	public void purge(final int msgType) {
		Logger.D("purge");
		if (isConnected() && isImsRegistration()) {
			MyLinesDB2 linedb = new MyLinesDB2(mContext);
			ArrayList<MyLinesDB2.MyLine> lines = linedb.getActivatedLines();

			if (lines.size() > 0) {
				final long lineId = 0;
				final long delayTime = 10000; // 10 seconds

				// Type 2 purges always wait ten seconds on mMessageScheduler, even when idle;
				// other types purge at once on the calling thread when nothing is running.
				if (msgType == 2) {
					if (sPurgeHandler != null) {
						// A still-pending purge is cancelled and its key-0 worker dropped, so
						// repeated requests within ten seconds collapse into the one scheduled
						// below.
						if (!sPurgeHandler.isDone()) {
							if (mSearchWorkers.containsKey(lineId)) {
								mSearchWorkers.remove(lineId);
							}

							sPurgeHandler.cancel(true);
							Logger.D("cancel message purge schedule");
						}
					}

					if (mSearchWorkers.size() > 0) {
						final Runnable reloader = new Runnable() {
							@Override
							public void run() {
								purge(msgType);
								Logger.D("already running retry after delay message");
							}
						};
						sPurgeHandler = mMessageScheduler.schedule(reloader, delayTime, TimeUnit.MILLISECONDS);
					} else {
						// Registering the worker now keeps the map non-empty, so a start() during
						// the delay sees a sync running and backs off.
						mSearchWorkers.put(lineId, new MsgSearchWorker(mContext, linedb.getPrimaryLine(),
								MsgSyncAgent.this));

						final Runnable reloader = new Runnable() {
							@Override
							public void run() {
								MsgSearchWorker worker = mSearchWorkers.get(lineId);
								if (worker != null) {
									worker.purge(msgType);
								}
							}
						};
						sPurgeHandler = mMessageScheduler.schedule(reloader, delayTime, TimeUnit.MILLISECONDS);
					}
				} else {
					if (mSearchWorkers.size() > 0) {

						final Runnable reloader = new Runnable() {
							@Override
							public void run() {
								purge(msgType);
								Logger.D("already running retry after delay calllog");
							}
						};
						// No handle is kept for call-log retries, so they cannot be cancelled, and
						// each pending one runs the whole purge() check again.
						mCallLogScheduler.schedule(reloader, delayTime, TimeUnit.MILLISECONDS);
					} else {
						mSearchWorkers.put(lineId, new MsgSearchWorker(mContext, linedb.getPrimaryLine(), this));
						MsgSearchWorker worker = mSearchWorkers.get(lineId);
						worker.purge(msgType);
					}
				}
			} else {
				MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
			}
		} else {
			MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_NETWORK_FAILURE.getValue(), null);
		}

	}

	@Override
	public void onMessageSearchReceived(MyLinesDB2.MyLine line, int msgType, int msgCount) {
		Logger.V("onMessageSearchReceived");
		MsgSyncCallback.getInstance().onSyncUpdated(msgType, msgCount);
	}

	@Override
	public void onMessageSearchFinished(MyLinesDB2.MyLine line, int msgType) {
		Logger.V("onMessageSearchFinished");

		long lineId = -1;
		if (line != null) {
			lineId = line.getId();
		}
		// A primary line whose own id is absent while key 0 is present was the purge worker, so
		// key 0 is removed; otherwise the line's id is removed, or -1 for a lineless push worker.
		if ((line != null && line.isPrimaryLine()) && !mSearchWorkers.containsKey(lineId)
				&& mSearchWorkers.containsKey((long)0)) {

			mSearchWorkers.remove((long) 0);
		} else {
			mSearchWorkers.remove(lineId);
		}

		if (mSearchWorkers.size() == 0) {
			// reset sync state
			if (msgType != 0) {
				resetSyncState(msgType);
			}
			MsgSyncCallback.getInstance().onSyncCompleted();
		}
	}

	@Override
	public void onMessageSearchError(MyLinesDB2.MyLine line, int error, String description) {
		Logger.V("onMessageSearchError = %d", error);
		long lineId = -1;

		if (line != null) {
			lineId = line.getId();
		}

		if ((line != null && line.isPrimaryLine()) && !mSearchWorkers.containsKey(lineId)
				&& mSearchWorkers.containsKey((long)0)) {

			mSearchWorkers.remove((long) 0);
		} else {
			mSearchWorkers.remove(lineId);
		}

		// Only the error of the last worker to leave the map reaches the client; errors from
		// workers that end while others still run are logged and dropped.
		if (mSearchWorkers.size() == 0) {
			MsgSyncCallback.getInstance().onError(error, description);
		}
	}

	private void runSearch(final MyLinesDB2.MyLine line, final int msgType) {
		mThreadPool.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (line != null) {
					long lineId = line.getId();
					// The worker may be gone if stop() cleared the map before this task ran, which
					// is reported as an internal error.
					MsgSearchWorker worker = mSearchWorkers.get(lineId);
					if (worker != null) {
						worker.start(msgType);
					} else {
						Logger.E("Cannot run search worker (lineId=%d)", lineId);
						MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_INTERNAL_ERROR.getValue(),
								null);
					}
				} else {
					MsgSyncCallback.getInstance().onError(MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue(), null);
				}
			}
		});
	}

	private boolean isConnected() {
		ConnectivityManager nInfo = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = nInfo.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = nInfo.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// True when Wi-Fi or mobile data is connected; a null NetworkInfo counts as not connected.
		if (wifi != null) {
			if (wifi.isConnected()) {
				return true;
			} else {
				if (mobile != null) {
					if (mobile.isConnected()) {
						return true;
					}
				}
			}
		} else if (mobile != null) {
			if (mobile.isConnected()) {
				return true;
			}
		}
		return false;
	}

	private boolean isImsRegistration() {
		SettingsNV settings = new SettingsNV(mContext);
		Logger.V("isImsRegistration = %d", settings.getInt("IMS_REG_STATE", 0));
		// An absent IMS_REG_STATE reads as 0, so only a stored value of exactly 1 counts as
		// registered.
		if (settings.getInt("IMS_REG_STATE", 0) == 1) {
			return true;
		}
		return false;
	}

	private void setSyncState(int msgType) {
		SettingsNV settings = new SettingsNV(mContext);

		int nSyncState = settings.getInt("SYNC_STATE", 0);

		Logger.V("getSyncState = %d, msgType = %d", nSyncState, msgType);

		// SYNC_STATE is a bit mask of types, and a type is added only when none of its bits are
		// set: state 2 with type 4 becomes 6, while state 6 with type 4 stays 6.
		if ((nSyncState & msgType) == 0) {
			nSyncState += msgType;
			settings.setInt("SYNC_STATE", nSyncState);
			Logger.V("setSyncState = %d", nSyncState);
		}
	}

	private void resetSyncState(int msgType) {
		SettingsNV settings = new SettingsNV(mContext);

		int nSyncState = settings.getInt("SYNC_STATE", 0);

		Logger.V("getSyncState = %d, msgType = %d", nSyncState, msgType);

		// Subtracts the type when any of its bits are set: state 6 with type 4 becomes 2, while
		// state 2 with type 4 is left unchanged.
		if ((nSyncState & msgType) > 0) {
			nSyncState -= msgType;
			settings.setInt("SYNC_STATE", nSyncState);
			Logger.V("setSyncState = %d", nSyncState);
		}
	}
}
