// Stand-in for the platform's class com.inet.file.CombinedFileDescription (the maker's platform is not served by any registry).
package com.inet.file;

/**
 * A combined file of a part of the user interface, with the position of its parts among those of other plugins.
 */
public class CombinedFileDescription {

    private final String module;

    private final int priority;

    private final String fileName;

    private final FileCombiner.CombinedFile file;

    /**
     * @param module the part of the user interface, for example "remotegui"
     * @param fileName the name of the combined file
     * @param file the parts
     */
    public CombinedFileDescription( String module, String fileName, FileCombiner.CombinedFile file ) {
        this( module, 0, fileName, file );
    }

    /**
     * @param module the part of the user interface, for example "remotegui"
     * @param priority the position of the parts
     * @param fileName the name of the combined file
     * @param file the parts
     */
    public CombinedFileDescription( String module, int priority, String fileName, FileCombiner.CombinedFile file ) {
        this.module = module;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * @return the part of the user interface
     */
    public String getModule() {
        return module;
    }

    /**
     * @return the position of the parts
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the name of the combined file
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the parts
     */
    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}
