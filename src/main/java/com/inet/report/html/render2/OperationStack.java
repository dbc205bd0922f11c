/*
 * The end of the list is the top of the stack; lookups scan downwards and match classes exactly,
 * so subclasses never count, and an EndGroupElement closes off what lies below it.
 */
package com.inet.report.html.render2;

import java.util.ArrayList;

/**
 * Stack of the open layout elements during processing.
 */
class OperationStack extends ArrayList<LayoutElement> {

    boolean isTop(LayoutElement item) {
        return get(size() - 1) == item;
    }

    boolean containsBefore(Class<? extends LayoutElement> command, Class<? extends LayoutElement> seg) {
        for (int i = size() - 1; i >= 0; i--) {
            Class<?> clazz = get(i).getClass();
            if (clazz == command) {
                return true;
            } else if (clazz == seg) {
                return false;
            } else if (clazz == EndGroupElement.class) {
                return false;
            }
        }
        return false;
    }

    int lastIndexOf(Class<? extends LayoutElement> c) {
        return indexBefore(c, size());
    }

    int indexBefore(Class<? extends LayoutElement> c, int before) {
        for (int i = before - 1; i >= 0; i--) {
            LayoutElement cmd = get(i);
            if (cmd.getClass() == c) {
                return i;
            } else if (cmd == EndGroupElement.INSTANCE) {
                // Skips back to the nearest Frame2 below the group end and continues beneath it;
                // with no such frame i becomes -1 and the search returns -1.
                i = indexBefore(Frame2.class, i);
            }
        }
        return -1;
    }

    void removeFrom(LayoutElement command) {
        int index = indexOf(command);
        // An element not on the stack gives index -1, which truncate ignores.
        truncate(index);
    }

    void truncate(int index) {
        if (index < 0) {
            return;
        }
        for (int i = size() - 1; i >= index; i--) {
            remove(i);
        }
    }
}
