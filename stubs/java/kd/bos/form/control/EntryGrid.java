/*
 * Stand-in for the host platform's EntryGrid (not the real one), written from this project's callers.
 * The grid control of an entry, with its selected row indexes.
 */
package kd.bos.form.control;

public class EntryGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Scene member: selects these rows (0-based). */
    public void setSelectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }
}
