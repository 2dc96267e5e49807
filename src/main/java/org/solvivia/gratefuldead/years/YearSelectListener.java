/*
 * Callback interface that hands a selected Year to its handler.
 */
package org.solvivia.gratefuldead.years;

import app.model.Year;

public interface YearSelectListener {
  void onYearSelected(Year year);
}
