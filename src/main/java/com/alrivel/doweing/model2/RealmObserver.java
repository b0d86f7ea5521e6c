/*
 * Keeps one process-wide Realm, opened on the main thread, and a static registry of every
 * RealmObserver instance. getRealm returns that Realm on the thread that opened it and the
 * worker's own Realm on a RealmWorkerThread; on any other thread it throws. releaseAll warns about
 * observers that are still active and then drops the registry.
 */
package com.alrivel.doweing.model2;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.util.Log;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

public abstract class RealmObserver {

	private static final String TAG = "t";

	@SuppressLint("StaticFieldLeak")
	private static Realm realm;
	private static ArrayList<RealmObserver> observers;
	private static long realmThreadId;

	RealmObserver() {
		if (observers == null) {
			observers = new ArrayList<>();
		}
		observers.add(this);
	}

	abstract boolean isActive();

	static Realm getRealm() {
		Thread currentThread = Thread.currentThread();
		if (realmThreadId == currentThread.getId()) {
			return realm;
		} else if (currentThread instanceof RealmWorkerThread) {
			return ((RealmWorkerThread) currentThread).getRealm();
		}

		throw new IllegalStateException("RealmObject need access in PLIThread");
	}

	public static void openRealm() {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw new IllegalStateException("Must be called from main thread of process");
		}

		// The lock and the null check make repeat calls keep the first Realm and its thread id.
		synchronized (RealmObserver.class) {
			if (realm == null) {
				realm = Realm.getDefaultInstance();
				realmThreadId = Thread.currentThread().getId();
			}
		}
	}

	public static void releaseAll() {
		if (observers != null) {
			for (RealmObserver observer : observers) {
				if (observer.isActive()) {
					Log.w(TAG, String.format(Locale.ENGLISH,
						"Please make sure all %s listener be unregistered normally", observer.getClass().getName()));
				}
			}
		}

		// All registered observers are forgotten, active or not. The next constructor call starts
		// a fresh list.
		observers = null;
	}

}
