package com.pelretor.temperature;

/** One equipment's start and end readings for one day; a null field is not recorded. */
public class Reading {
  public String equip, date, startHour, endHour;
  public Double startTemp, endTemp;

  /** True when at least one temperature is recorded. */
  public boolean hasData() {
    return startTemp != null || endTemp != null;
  }
}
