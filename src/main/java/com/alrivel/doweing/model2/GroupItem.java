/*
 * Wraps a ReadingProgress realm row, found by its "id" field using the group id, and keeps its
 * enabled flag, duration, interval, precision and end time as plain fields copied in by bind. Each
 * setter leaves these fields untouched and only queues a RealmTransaction through
 * addTransactionTask that writes one column of the realm object; the getters keep returning the
 * values from the last bind.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.model3.ReadingProgress;

import io.realm.Realm;

public class GroupItem extends RealmObjectHolder<ReadingProgress> {

  /**
   * Whether location sharing is on.
   */
  private boolean enabled;

  /**
   * How long sharing lasts.
   */
  private long duration;

  /**
   * How often the location is sent.
   */
  private long interval;

  /**
   * The ordinal of the location precision.
   */
  private int precision;

  /**
   * When sharing ends.
   */
  private long endTime;

  /**
   * Package restricted constructor.
   */
  GroupItem(ReadingProgress item) {
    // The holder is keyed by the "id" field with the value of the item's group id rather than a
    // separate id of its own.
    super(ReadingProgress.class, "id", item.getGroupId(), item); // Delegate to super.
  }

  static GroupItem createChild(Group parentGroup) {
    if (parentGroup == null) {
      throw new IllegalArgumentException("parentGroup == null");
    }
    // A new entry starts disabled with zero duration, interval and end time and with the ordinal
    // of PRECISE as its precision.
    ReadingProgress progress = new ReadingProgress(
        parentGroup.getId(), false, 0L, 0L,
        com.alrivel.doweing.enums.LocationPrecision.PRECISE.ordinal(), 0L);

    return wrap(progress);
  }

  static GroupItem wrap(ReadingProgress item) {
    return new GroupItem(item);
  }

  @Override
  void bind(ReadingProgress realmObject, Object[] extras) {
    this.enabled = realmObject.isEnabled();
    this.duration = realmObject.getDuration();
    this.interval = realmObject.getInterval();
    this.precision = realmObject.getPrecision();
    this.endTime = realmObject.getEndTime();
  }

  public void setPrecision(final int precision) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        // Runs later against the realm object, so getPrecision returns the old value until bind
        // copies the new one in.
        realmObject.setPrecision(precision);
      }
    });
  }

  public void setInterval(final long interval) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setInterval(interval);
      }
    });
  }

  public void setEnabled(final boolean enabled) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setEnabled(enabled);
      }
    });
  }

  public void setEndTime(final long endTime) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setEndTime(endTime);
      }
    });
  }

  public int getPrecision() {
    return precision;
  }

  public void setDuration(final long duration) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setDuration(duration);
      }
    });
  }

  public long getInterval() {
    return interval;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getDuration() {
    return duration;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
