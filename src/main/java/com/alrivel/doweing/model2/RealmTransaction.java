package com.alrivel.doweing.model2;

import io.realm.d0;
import io.realm.v;

public interface RealmTransaction<T extends d0> {

  void execute(v realm, T realmObject);
}
