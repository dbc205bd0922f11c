/*
 * Stores a list of strings that is read from and written to a comma-separated string, and builds
 * its default from the option's default text in the same way. It also holds entries, a limit, a
 * row count and a multiline flag, which are only stored and returned here.
 */
package com.inet.report.config.d.b.property;

import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringListItem extends Property {

    private List<ChoiceItem<String>> entries = new ArrayList<ChoiceItem<String>>();

    private int limit;

    private int rowCount;

    private boolean multiline;

    private StringListItem() {
        super(null);
    }

    public StringListItem(ConfigProperty configProperty) {
        super(configProperty);
    }

    @Override
    public String getValueAsString() {
        StringBuilder sb = new StringBuilder();
        ArrayList list = (ArrayList)getValue();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String item = (String)it.next();
                if (item.trim().length() != 0) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(item);
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the defaultlist
     */
    public ArrayList<String> getDefaultList() {
        String list = getOption().getDefault();
        if (list == null) {
            return null;
        }
        // Removes every space, including those inside an entry, before splitting. For example, "a,
        // b c" gives ["a", "bc"], and a null default gives null.
        String[] values = list.replace(" ", "").split(",");
        ArrayList<String> arrayList = new ArrayList<>();
        for (String val : values) {
            arrayList.add(val);
        }
        return arrayList;
    }

    @Override
    public void setValueAsString(String value) {
        if (value == null) {
            setValue((ArrayList<String>)null);
            return;
        }
        // Parsed the same way as getDefaultList. An empty string gives a list with one empty
        // entry, which getValueAsString then leaves out, and trailing empty entries after the last
        // comma are dropped by split.
        String[] values = value.replace(" ", "").split(",");
        ArrayList<String> list = new ArrayList<String>();
        for (String val : values) {
            list.add(val);
        }
        setValue(list);
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isMultiline() {
        return multiline;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public List<ChoiceItem<String>> getEntries() {
        return entries;
    }

    public void setEntries(List<ChoiceItem<String>> entries) {
        this.entries = entries;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public Serializable computeDefault() {
        return getDefaultList();
    }
}
