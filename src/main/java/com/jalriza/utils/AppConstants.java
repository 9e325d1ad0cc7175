package com.jalriza.utils;

import java.util.ArrayList;

import app.model.Album;
import app.remote.model.AppInfo;
import app.model.Artist;
import app.model.Song;
import app.remote.model.UserProfile;

/**
 * The app's shared state: the server address, the settings the app-details answer carries, the
 * play queue and the login.
 */
public class AppConstants {

    /** The server; the "abient.server" setting points it at this machine. */
    public static String baseUrl = System.getProperty("abient.server", "http://127.0.0.1:8765/api.php");

    public static String bannerAdId = "", interstitalAdId = "", publisherId = "", packageName = "";
    public static Boolean bannerAd = false, interstitalAd = false, songDownload = false;
    public static int interstitalAdClick = 0;
    public static AppInfo appInfo;

    public static Boolean isAppOpen = false;
    public static Boolean isLoginOn = true;
    public static Boolean isLogged = false;
    public static String userId = "", userName = "";
    public static UserProfile userProfile;

    /** The text of the last search, spaces sent as %20. */
    public static String searchQuery = "";

    /** The play queue that PlayerService plays, and the tag of the list that filled it. */
    public static ArrayList<Song> playList = new ArrayList<>();
    public static String currentListType = "";
    /** Set when a screen put a new list into the queue; PlayerService clears it. */
    public static Boolean isNewList = false;
    public static int playPos = 0;
    /** Whether the queue holds server songs (true) or files on the device (false). */
    public static Boolean isOnline = true;

    /** How many recent songs the Recent screen lists. */
    public static String recentSongsLimit = "50";

    /** The device's albums and artists, read once from MediaStore. */
    public static ArrayList<Album> offlineAlbums = new ArrayList<>();
    public static ArrayList<Artist> artists = new ArrayList<>();
}
