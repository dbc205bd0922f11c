package com.inet.viewer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.plaf.ComponentUI;

/**
 * Handles a ClassLoader for custom patched UI classes
 */
class LoaderHolder {

    /**
     * A class loader to load the patched classes
     */
    private PatchingClassLoader patcher;

    /**
     * If the loader cannot be created, patcher stays null and patch returns orig unchanged.
     */
    LoaderHolder(ClassLoader parent) {
        try {
            final ClassLoader loader = parent;
            patcher = (PatchingClassLoader) AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    return new PatchingClassLoader(loader);
                }
            });
        } catch (Throwable ex) {
        }
    }

    /**
     * Attempts to build a patched version of the given object whose superclass
     * is replaced by the class of the given UI object.
     *
     * @param orig
     *            the UI to patch and instantiate
     * @param uiResource
     *            the reference Object whose class becomes the new superclass
     * @return a patched object of type orig or the orig if patching was not possible
     */
    Object patch(Object orig, Object uiResource) {
        if (patcher != null)
            return patcher.patch(orig, uiResource);
        return orig;
    }

    /**
     * Helper loader that defines patched copies of UI classes.
     */
    private static class PatchingClassLoader extends ClassLoader {

        PatchingClassLoader(ClassLoader parent) {
            super(parent);
        }

        /**
         * Loads the class file of the target, replaces the name of its superclass
         * with the class name of the given UI object and instantiates the result.
         *
         * @param target
         *            the object whose class is patched
         * @param ui
         *            a reference Object whose class becomes the new superclass
         * @return the new freshly patched Object or the target if patching was not possible
         */
        public Object patch(Object target, Object ui) {
            try {
                String clss = target.getClass().getName().replace('.', '/');
                String cls = ui.getClass().getName().replace('.', '/');
                // For a multiplexing UI, the class of the first element from getUIs() becomes the
                // superclass.
                if (cls.startsWith("javax/swing/plaf/multi/Multi"))
                    cls = ((ComponentUI[]) ui.getClass().getMethod("getUIs", null).invoke(ui, null))[0].getClass().getName().replace('.', '/');
                String str = target.getClass().getSuperclass().getName().replace('.', '/');
                // Reads the target's own class file, taking available() as its full length.
                InputStream in = getClass().getResourceAsStream("/" + clss + ".class");
                byte b[] = new byte[in.available()];
                DataInputStream dis = new DataInputStream(in);
                dis.readFully(b);
                in.close();
                // ermittelt den Namen der Superklasse im konstanten Strings
                // Bereich der Klasse
                StringBuffer sb = new StringBuffer(new String(b, 0));
                // Only the first occurrence of the old superclass name is replaced. The byte
                // before it is the low byte of that name's two-byte length, which is why the char
                // at idx - 1 is changed too.
                int idx = sb.indexOf(str);
                // ersetzt den Namen der Superklassse
                sb.replace(idx, idx + str.length(), cls);
                // aendert die Laenge des abschliessenden Strings
                sb.setCharAt(idx - 1, (char) cls.length());
                b = new byte[sb.length()];
                for (int i = 0; i < b.length; i++)
                    b[i] = (byte) sb.charAt(i);
                // Defines the patched class under the target's own name in this loader, or takes the
                // one defined before for the same superclass, and creates it with its no-arg
                // constructor. Any failure returns the original target.
                Class c = findLoadedClass(target.getClass().getName());
                if (c == null || !c.getSuperclass().getName().replace('.', '/').equals(cls))
                    c = defineClass(target.getClass().getName(), b, 0, b.length);
                target = c.newInstance();
            } catch (Throwable ex) {
            }
            return target;
        }
    }
}
