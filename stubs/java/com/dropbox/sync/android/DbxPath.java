package com.dropbox.sync.android;

/**
 * Local replacement for the Dropbox Sync API (see README): a path in the user's Dropbox, such as
 * "/Work/a.txt". Names the local store can't hold are refused with InvalidPathException.
 */
public class DbxPath {

    public static final DbxPath ROOT = new DbxPath("/");

    private final String mPath;

    public DbxPath(String path) {
        this(null, path);
    }

    /**
     * A path below the parent. Without a parent the name is a whole path, where empty parts
     * (leading, trailing or double slashes) are dropped.
     */
    public DbxPath(DbxPath parent, String name) {
        String path = (parent == null || parent.mPath.equals("/")) ? "" : parent.mPath;
        for (String part : name.split("/", -1)) {
            if (parent == null && part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..") || !part.matches("[^\\\\*?\"<>|\\p{Cntrl}]+")) {
                throw new InvalidPathException("Invalid name: \"" + part + "\"");
            }
            path += "/" + part;
        }
        mPath = path.isEmpty() ? "/" : path;
    }

    /** The last part of the path, "" for the root. */
    public String getName() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** Whether this path is the given one or lies below it. */
    boolean isUnder(DbxPath other) {
        return mPath.equals(other.mPath)
                || mPath.startsWith(other.mPath.equals("/") ? "/" : other.mPath + "/");
    }

    DbxPath getParent() {
        final int slash = mPath.lastIndexOf('/');
        return slash <= 0 ? ROOT : new DbxPath(mPath.substring(0, slash));
    }

    /**
     * Paths compare with exact case here and in hashCode, unlike the Dropbox Sync API, whose
     * DbxPath treats paths as case-insensitive.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DbxPath && ((DbxPath) o).mPath.equals(mPath);
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    @Override
    public String toString() {
        return mPath;
    }

    public static class InvalidPathException extends IllegalArgumentException {
        public InvalidPathException(String message) {
            super(message);
        }
    }
}
