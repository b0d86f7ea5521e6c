package com.alrivel.doweing.model2;

import com.alrivel.doweing.model3.ReadingProgress;

import io.realm.Realm;

public class GroupItem extends RealmObjectHolder<ReadingProgress> {

  /**
   * The visible state of this item.
   */
  private boolean visible;

  /**
   * The created time stamp of this item.
   */
  private long createdAt;

  /**
   * The total size of this item.
   */
  private long totalSize;

  /**
   * The count of this item.
   */
  private int count;

  /**
   * The updated at time stamp of this item.
   */
  private long updatedAt;

  /**
   * Package restricted constructor.
   */
  GroupItem(ReadingProgress item) {
    super(ReadingProgress.class, "id", item.getGroupId(), item); // Delegate to super.
  }

  static GroupItem createChild(Group parentGroup) {
    if (parentGroup == null) {
      throw new IllegalArgumentException("parentGroup == null");
    }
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
    this.visible = realmObject.isEnabled();
    this.createdAt = realmObject.getIntervalSeconds();
    this.totalSize = realmObject.getRadiusMeters();
    this.count = realmObject.getPrecision();
    this.updatedAt = realmObject.getDurationSeconds();
  }

  public void setMode(final int mode) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setPrecision(mode);
      }
    });
  }

  public void setSize(final long size) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setRadiusMeters(size);
      }
    });
  }

  public void setVisible(final boolean visible) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setEnabled(visible);
      }
    });
  }

  public void setStartTime(final long startTime) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setDurationSeconds(startTime);
      }
    });
  }

  public int getCount() {
    return count;
  }

  public void setEndTime(final long endTime) {
    addTransactionTask(new RealmTransaction<ReadingProgress>() {
      @Override
      public void execute(Realm realm, ReadingProgress realmObject) {
        realmObject.setIntervalSeconds(endTime);
      }
    });
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getUpdatedAt() {
    return updatedAt;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public boolean isVisible() {
    return visible;
  }
}
