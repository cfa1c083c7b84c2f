package com.cyrotor.secretary.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Local store of schedules and their reminder rows. Room finds SecretaryDatabase_Impl by name; its
 * version and identity hash are the ones declared here.
 */
@Database(entities = {LocalSchedule.class}, version = 5, exportSchema = false)
public abstract class SecretaryDatabase extends RoomDatabase {
  private static volatile SecretaryDatabase instance;

  public abstract ScheduleDao schedules();

  /** One instance per process, opened on the application context at first use. */
  public static SecretaryDatabase get(Context context) {
    SecretaryDatabase current = instance;
    if (current != null) return current;
    synchronized (SecretaryDatabase.class) {
      if (instance == null) {
        instance = Room.databaseBuilder(context.getApplicationContext(), SecretaryDatabase.class,
            "secretary.db").build();
      }
      return instance;
    }
  }
}
