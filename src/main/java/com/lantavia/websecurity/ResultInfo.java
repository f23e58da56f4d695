/*
 * Holds the serializable result of one URL scan, passed to a scan callback or sent as an Intent
 * extra, with resultUrl left null on error results.
 */
package com.lantavia.websecurity;

import java.io.Serializable;
import java.util.ArrayList;

public class ResultInfo implements Serializable
{
    private static final long serialVersionUID = 8734548492536165022L;

    public ArrayList<Integer> resultUrl;

    public int resultConnection;

    public ArrayList<String> categories;

    public String sUrl;

    public String browserPackageName;
}
