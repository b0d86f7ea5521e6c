/*
 * One change applied to a realm object of type T, with its Realm.
 */
package com.alrivel.doweing.model2;

import io.realm.Realm;
import io.realm.RealmObject;

public interface RealmTransaction<T extends RealmObject> {

  void execute(Realm realm, T realmObject);
}
