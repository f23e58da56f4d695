/*
 * Holds one pending-upload entry: a package or file name, an integer file flag and an optional
 * bundle id. The two-argument constructor leaves the bundle id null.
 */
package com.lantavia.scanner.katastif;

public class UploadData {
    private int isFile;
    private String pkgname;
    private String bundleId;

    public UploadData(String pkgname, int isFile) {
        this(pkgname, isFile, null);
    }

    public UploadData(String pkgname, int isFile, String bundleId) {
        this.isFile = isFile;
        this.pkgname = pkgname;
        this.bundleId = bundleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public int getIsFile() {
        return isFile;
    }

    public String getPkgname() {
        return pkgname;
    }

    @Override
    public String toString() {
        return "UploadData [isFile=" + isFile + ", pkgname=" + pkgname + "]";
    }
}
