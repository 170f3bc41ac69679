/*
 * Holds a fixed catalogue of downloadable map files, plus helpers that name, locate, check and
 * fetch them. Each catalogue is a static list of per-area lists of MapEntry records. Its getter
 * builds it on first use by assigning the field and then filling it through the matching populate
 * method, and later calls reuse it. getCombinedMaps instead rebuilds its result on every call from
 * the area and new-area catalogues, pairing them by index. An entry's areaCode and version give
 * its local file name. findMapFile looks for that name in internal storage before the SD card, and
 * countParts measures the file in 16 MiB parts against the entry's size. getPartUrl turns the same
 * two fields into the download address of one part, on top of the prefix from buildDownloadUrl.
 */
package com.ralrovex.common;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Defines the map content that can be downloaded
 */
public class MapDownloads
{
	/**
	 * One downloadable file version. areaCode and version name the file through getFileName, and
	 * size is the byte count that countParts checks against. The remaining fields are carried as
	 * data for callers. Every populate method sets name, areaCode, areaId, version, size and md5
	 * on each entry, while date is assigned only in some property-A entries.
	 */
	public static class MapEntry
	{
		/**
		 * Display text, repeated for every version in the same area list. getFileName and
		 * getPartUrl never read it, so it has no effect on file names or URLs.
		 */
		public String name;
		/**
		 * Joined with version to form both the local file name and the download folder name. In
		 * every listed entry it ends in the same number as areaId, e.g. "property53" with 53.
		 */
		public String areaCode;
		/**
		 * Numeric id. The ranges filled here are 1-7 for area maps, 11-17 for new area maps, 20
		 * for the sea chart, 51-57 and 61-67 for property maps, and 200 for the routing graph.
		 */
		public int areaId;
		/**
		 * Per-entry checksum text; no method in this class reads it.
		 */
		public String md5;
		/**
		 * Expected full length in bytes. It is a long to match File.length(), so the comparisons,
		 * modulo and division in countParts all run in long arithmetic.
		 */
		public long size;
		/**
		 * Starts as an empty string so entries that never assign it never hold null. Only the
		 * first four entries of each property-A area list assign it.
		 */
		public String date = "";
		/**
		 * Second half of the file name. Every list is filled in strictly descending version order,
		 * so index 0 of each inner list holds its highest version.
		 */
		public int version;
	}
	
	/**
	 * Each catalogue field stays null until its getter first runs and then keeps the same list for
	 * the life of the class. This one gets a single inner list holding six graph200 versions.
	 */
	private static ArrayList<ArrayList<MapEntry>> routingGraphs = null;
	/**
	 * Seven inner lists, for areas 11 to 17 in that order, with six versions each.
	 */
	private static ArrayList<ArrayList<MapEntry>> areaMapsNew = null;
	/**
	 * Seven inner lists, for areas 1 to 7 in that order, with eight versions each. getCombinedMaps
	 * pairs them by position with areaMapsNew.
	 */
	private static ArrayList<ArrayList<MapEntry>> areaMaps = null;
	/**
	 * A single inner list holding eight area20 versions.
	 */
	private static ArrayList<ArrayList<MapEntry>> seaMaps = null;
	/**
	 * Seven inner lists, for areas 51 to 57, with eight versions each.
	 */
	private static ArrayList<ArrayList<MapEntry>> propertyMapsA = null;
	/**
	 * Seven inner lists, for areas 61 to 67, with four versions each.
	 */
	private static ArrayList<ArrayList<MapEntry>> propertyMapsB = null;
	/**
	 * Result of the latest getCombinedMaps call. Each call replaces it rather than reusing it, and
	 * nothing else in this class reads it.
	 */
	private static ArrayList<ArrayList<MapEntry>> combinedMaps = null;

	
	/**
	 * Result of findMapFile: the absolute path of the file it found and which storage held it.
	 */
	public static class StorageLocation
	{
		/**
		 * Error also serves as "not found", since findMapFile leaves it in place when the file is
		 * in neither location.
		 */
		public enum StorageType
		{
			Error,
			InternalMassStorage,
			SDCardMassStorage
		};
		
		/**
		 * Absolute path of the found file. It stays null while storage is Error.
		 */
		public String path;
		/**
		 * Changed away from Error only together with path, so a non-Error value always comes with
		 * a path.
		 */
		public StorageType storage;
		
		/**
		 * Starts in the Error state with no path, so findMapFile only has to overwrite both fields
		 * when it finds the file.
		 */
		public StorageLocation()
		{
			storage = StorageType.Error;
		}
	}
	
	/**
	 * Counts the number of existing parts for a downloaded map
	 * Returns:
	 * 0 .. n: number of existing 16 MB parts downloaded
	 * -1: empty or missing file
	 * -2: complete file
	 * -3: file larger than expected, or not a whole number of parts
	 * 
	 * @param entry map whose file is checked
	 * @param folder folder prefix of the map file
	 * @return part count or one of the status codes above
	 */
	public static int countParts(MapEntry entry, String folder)
	{
		// Starts at -3 so that every case not matched below falls through to that code: a file
		// longer than the entry, or a partial length that is not a whole number of parts.
		int result = -3;

		// The folder is joined to the file name by plain concatenation, so it must already end
		// with a path separator. With folder "/maps/" and the area11 entry of version 170104, the
		// path is "/maps/area11_170104.bin".
		String path = folder + getFileName(entry);
		
		File f = new File(path);
		// File.length() returns 0 both for an empty file and for one that does not exist, so both
		// cases land in the -1 branch.
		long size = f.length();
		if (size == 0){
			result = -1; // empty
		}
		else if (size <= entry.size){
			// Combined with the outer test this is an equality check, because size is already
			// known to be at most entry.size.
			if (size >= entry.size){
				result = -2; // complete
			}
			else{
				// 16 MiB, i.e. 16777216 bytes. The int product fits in an int and widens to long
				// for the modulo and division below.
				long partSize = 16 * 1024 * 1024;
				// Only whole parts count. For the area11 170104 entry (180219690 bytes), a file of
				// 167772160 bytes gives 10, while 170000000 bytes leaves a remainder and stays -3.
				// An entry smaller than one part can therefore only ever produce -1, -2 or -3.
				if (size % partSize == 0){
					// The quotient is below entry.size / 16777216, which is at most 83 for the
					// largest listed size of 1393357083, so the int cast keeps it exact.
					result = (int) (size / partSize); // partial
				}
			}
		}

		return result;
	}
	
	/**
	 * Searches internal mass storage first and then the SD card, and reports the first place the
	 * file exists. If both hold the file, the internal copy wins. If neither does, the result
	 * keeps storage Error and a null path.
	 */
	public static StorageLocation findMapFile(MapEntry entry, Context context)
	{
		StorageLocation sl = new StorageLocation();
		
		String fileName = getFileName(entry);
		
		// A null internal storage path skips that location entirely, and the same applies to the
		// SD card path below.
		String massStorageInternal = StorageUtil.getInternalStoragePath(context);
		
		if (massStorageInternal != null){
			File f = new File(massStorageInternal, fileName);
			// Returns as soon as the file is found internally, so the SD card is never consulted.
			if (f.exists()){
				sl.path = f.getAbsolutePath();
				sl.storage = StorageLocation.StorageType.InternalMassStorage;
				return sl;
			}
		}
		
		String sdCardPath = StorageUtil.getSdCardPath(context);
		
		if (sdCardPath != null){
			File f = new File(sdCardPath, fileName);
			// The SD card is the last candidate, so a hit here simply falls through to the shared
			// return.
			if (f.exists()){
				sl.path = f.getAbsolutePath();
				sl.storage = StorageLocation.StorageType.SDCardMassStorage;
			}
		}
		
		return sl;
	}
	
	/**
	 * Builds "<areaCode>_<version>.bin", e.g. "area11_170104.bin". Both countParts and findMapFile
	 * depend on this pattern, so changing it changes where existing downloads are looked for.
	 */
	public static String getFileName(MapEntry entry)
	{
		return entry.areaCode + "_" + entry.version + ".bin";
	}
	
	/**
	 * Builds the download URL of one numbered part of a map file
	 */
	public static String getPartUrl(MapEntry entry, int part)
	{
		// The same token value is used for every entry and every part. It is handed unchanged to
		// buildDownloadUrl, which places it into the query string.
		String token = "YOUR_SHARE_TOKEN";
		
		// Appends a folder named after the file stem, then a file named with that stem, "." and
		// the part number. For area11 version 170104, part 3, the suffix is
		// "area11_170104/area11_170104.3". The part number is written as given, with no padding or
		// offset.
		return buildDownloadUrl(token) + entry.areaCode + "_" + entry.version + "/" 
				+ entry.areaCode + "_" + entry.version + "." + part;
	}

	/**
	 * Supplies the common prefix for getPartUrl. The property is read on every call, so setting it
	 * before a URL is built redirects all later part URLs without touching the catalogue.
	 */
	public static String buildDownloadUrl(String token)
	{
		// The token is inserted as given, without URL encoding. The result ends with "path=/", so
		// callers append a relative path directly. The host comes from the ralrovex.download.url
		// setting (a system property), by default the share host.
		return System.getProperty("ralrovex.download.url", "https://boksi.hosting.fi")
				+ "/public.php?service=files&t=" + token + "&download&path=/";
	}

	/**
	 * Area maps of areas 11 - 17
	 * 
	 * ArrayList per area, each an ArrayList of versions, latest first
	 */
	public static ArrayList<ArrayList<MapEntry>> getAreaMapsNew()
	{
		// The field is assigned before the populate call because populateAreaMapsNew adds directly
		// into areaMapsNew, and filling it before the assignment would dereference null. Later
		// calls return the same cached object, so any change a caller makes to it is seen by every
		// later caller.
		if (areaMapsNew == null){
			areaMapsNew = new ArrayList<ArrayList<MapEntry>>();
			populateAreaMapsNew();
		}
		return areaMapsNew;
	}
	
	/**
	 * Joins, per area, the older area maps (only if includeOld is set) with the new area maps
	 */
	public static ArrayList<ArrayList<MapEntry>> getCombinedMaps(boolean includeOld)
	{
		// Both catalogues are fetched through their getters, so either one is built here if this
		// is its first use.
		ArrayList<ArrayList<MapEntry>> mapsNew = getAreaMapsNew();
		
		ArrayList<ArrayList<MapEntry>> maps = getAreaMaps();
		
		// Each call creates a new outer list, stores it in the static field and returns it. Lists
		// handed out by earlier calls are left as they were.
		combinedMaps = new ArrayList<ArrayList<MapEntry>>();
		
		// Loops over the seven old-area lists and reads the new catalogue at the same index, so
		// area i+1 is paired with area i+11 (index 0 pairs area1 with area11). The new catalogue
		// must hold at least as many lists, or get(i) throws IndexOutOfBoundsException.
		for (int i = 0; i < maps.size(); i++)
		{
			// Without includeOld this stays an empty list, so each combined list holds only the
			// new-area versions.
			ArrayList<MapEntry> oldMaps = new ArrayList<MapEntry>();
			
			if (includeOld){
				// This refers to the cached inner list itself. It is only read here, and its
				// entries are copied into the new list below.
				oldMaps = maps.get(i);
			}
			
			ArrayList<MapEntry> newMaps = mapsNew.get(i);
			
			// Sized for both halves. With includeOld, the area 1/11 pair holds 8 + 6 = 14 entries;
			// without it, the pair holds 6.
			ArrayList<MapEntry> combined = new ArrayList<MapEntry>(oldMaps.size() + newMaps.size());
			
			// Old versions are copied first. With includeOld, index 0 is therefore the newest
			// old-area entry rather than the newest overall, and each half keeps its own
			// descending order.
			for (int j = 0; j < oldMaps.size(); j++)
			{
				combined.add(oldMaps.get(j));
			}
			for (int j = 0; j < newMaps.size(); j++)
			{
				combined.add(newMaps.get(j));
			}
			
			// The MapEntry objects are shared with the cached catalogues, so changing a field
			// through one list is visible through the other.
			combinedMaps.add(combined);
		}
		
		return combinedMaps;
	}
	
	/**
	 * Routing graphs
	 * 
	 * ArrayList of versions, latest first
	 */
	public static ArrayList<ArrayList<MapEntry>> getRoutingGraphs()
	{
		// Same lazy pattern as getAreaMapsNew: assign the empty outer list, then fill it in place.
		// The result has one inner list, so callers reach the versions through get(0).
		if (routingGraphs == null){
			routingGraphs = new ArrayList<ArrayList<MapEntry>>();
			populateRoutingGraphs();
		}
		return routingGraphs;
	}
	
	public static ArrayList<ArrayList<MapEntry>> getAreaMaps()
	{
		// Built once and then reused. getCombinedMaps also goes through this getter, so the first
		// combined request builds this catalogue too.
		if (areaMaps == null){
			areaMaps = new ArrayList<ArrayList<MapEntry>>();
			populateAreaMaps();
		}
		return areaMaps;
	}
	
	public static ArrayList<ArrayList<MapEntry>> getSeaMaps()
	{
		// Assigned before filling because populateSeaMaps adds to the field directly. The result
		// holds a single inner list of area20 versions.
		if (seaMaps == null){
			seaMaps = new ArrayList<ArrayList<MapEntry>>();
			populateSeaMaps();
		}
		return seaMaps;
	}
	
	/**
	 * Type A: property maps of areas 51 - 57
	 */
	public static ArrayList<ArrayList<MapEntry>> getPropertyMapsA()
	{
		// The field is set before populatePropertyMapsA runs, since that method writes into it.
		// Later calls return the same seven-list object.
		if (propertyMapsA == null){
			propertyMapsA = new ArrayList<ArrayList<MapEntry>>();
			populatePropertyMapsA();
		}
		return propertyMapsA;
	}

	/**
	 * Type B: property maps of areas 61 - 67
	 */
	public static ArrayList<ArrayList<MapEntry>> getPropertyMapsB()
	{
		// Same order as the other getters: assign first, then fill, so populatePropertyMapsB finds
		// a list to add to.
		if (propertyMapsB == null){
			propertyMapsB = new ArrayList<ArrayList<MapEntry>>();
			populatePropertyMapsB();
		}
		return propertyMapsB;
	}
	
	
	/**
	 * Fills areaMapsNew with one list per area, areas 11 to 17 in order. getCombinedMaps matches
	 * this order by index against populateAreaMaps. Each list holds six versions, from 170104 down
	 * to 150501.
	 */
	private static void populateAreaMapsNew()
	{
		// list and entry are reused for every block. Each add stores the current object, and a
		// fresh MapEntry is created before the next fields are set, so no entry appears in two
		// lists.
		ArrayList<MapEntry> list;
		MapEntry entry;
		
		// area 11; Lappi 1
		list = new ArrayList<MapEntry>(5);

		// Index 0, the highest version. 180219690 bytes is 10 full 16 MiB parts (167772160) plus
		// 12447530 bytes, so a complete download has 11 parts and countParts reports 1 to 10 for
		// partial files.
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area11";
		entry.areaId = 11;
		entry.version = 170104;
		entry.size = 180219690; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area11";
		entry.areaId = 11;
		entry.version = 160908;
		entry.size = 186434918; 
		entry.md5 = "a38aaed847559af5a9cca9534aefda10";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area11";
		entry.areaId = 11;
		entry.version = 160702;
		entry.size = 186345765; 
		entry.md5 = "6432fdeed03922fa65cebd645cee6058";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area11";
		entry.areaId = 11;
		entry.version = 160504;
		entry.size = 186362816; 
		entry.md5 = "daa430d70e8a3c9f0874be8a35d2e776";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area11";
		entry.areaId = 11;
		entry.version = 151201;
		entry.size = 184582724; 
		entry.md5 = "593ffc7697b5130a44e278dd189baff7";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area11";
		entry.areaId = 11;
		entry.version = 150501;
		entry.size = 182354961; 
		entry.md5 = "e04875d2b4fe91a44eaadb4d599d683f";
		list.add(entry);
		
		// Added first, so area 11 sits at index 0, the position getCombinedMaps pairs with area 1.
		areaMapsNew.add(list);

		// area 12; Lappi 2
		list = new ArrayList<MapEntry>(5);

		// area12, index 1 of the catalogue. 128945272 bytes is 7 full parts (117440512) plus
		// 11504760 bytes, so partial counts run from 1 to 7 before the file reaches -2.
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area12";
		entry.areaId = 12;
		entry.version = 170104;
		entry.size = 128945272; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area12";
		entry.areaId = 12;
		entry.version = 160908;
		entry.size = 131840581; 
		entry.md5 = "0c6d102ccbfdecd8ccb628ecc7e7c9d5";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area12";
		entry.areaId = 12;
		entry.version = 160702;
		entry.size = 130971788; 
		entry.md5 = "1164bb628e4cd5b20a9f33032c7f1852";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area12";
		entry.areaId = 12;
		entry.version = 160504;
		entry.size = 130531050; 
		entry.md5 = "e10a9159d87fb980b7b0ae5f63667a4b";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area12";
		entry.areaId = 12;
		entry.version = 151201;
		entry.size = 125429892; 
		entry.md5 = "67174b11bd084af02563710fb05f95ff";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area12";
		entry.areaId = 12;
		entry.version = 150501;
		entry.size = 122111843; 
		entry.md5 = "f50d4c99acf30744738905e461c9a77f";
		list.add(entry);
		
		areaMapsNew.add(list);

		// area 13; Keski-Suomi 1
		list = new ArrayList<MapEntry>(5);

		// area13, index 2, which getCombinedMaps pairs with area3.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area13";
		entry.areaId = 13;
		entry.version = 170104;
		entry.size = 178011288; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area13";
		entry.areaId = 13;
		entry.version = 160908;
		entry.size = 181034385; 
		entry.md5 = "ba184f9f25f4a983ad6f3968340f2eb0";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area13";
		entry.areaId = 13;
		entry.version = 160702;
		entry.size = 180926808; 
		entry.md5 = "30a4b28cb46e9acc191c7fcd1ec35c8c";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area13";
		entry.areaId = 13;
		entry.version = 160504;
		entry.size = 181229246; 
		entry.md5 = "d0a49375b6c24aea673f6aa7a317144f";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area13";
		entry.areaId = 13;
		entry.version = 151201;
		entry.size = 171962494; 
		entry.md5 = "84e4d877ac320839254ac075012d7f32";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area13";
		entry.areaId = 13;
		entry.version = 150501;
		entry.size = 166587982; 
		entry.md5 = "7370a5e0642b99573b77ed8c3e17fb70";
		list.add(entry);
		
		areaMapsNew.add(list);

		// area 14; Keski-Suomi 2
		list = new ArrayList<MapEntry>(5);
	
		// area14, index 3, paired with area4 in getCombinedMaps.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area14";
		entry.areaId = 14;
		entry.version = 170104;
		entry.size = 178264817; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area14";
		entry.areaId = 14;
		entry.version = 160908;
		entry.size = 179798503; 
		entry.md5 = "b7e576c32a71f4703b707162e4b05587";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area14";
		entry.areaId = 14;
		entry.version = 160702;
		entry.size = 179496518; 
		entry.md5 = "7719dc322054f2df79a9c005cfe7d3c5";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area14";
		entry.areaId = 14;
		entry.version = 160504;
		entry.size = 179865494; 
		entry.md5 = "6d10f4b3a1a819df58a60eab99f1d298";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area14";
		entry.areaId = 14;
		entry.version = 151201;
		entry.size = 166577815; 
		entry.md5 = "f592e76bac01148df4e11ae7681b898c";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area14";
		entry.areaId = 14;
		entry.version = 150501;
		entry.size = 161735776; 
		entry.md5 = "9d8c2f4e90669d7048943918a31456eb";
		list.add(entry);
		
		areaMapsNew.add(list);

		// area 15; Keski-Suomi 3
		list = new ArrayList<MapEntry>(5);
	
		// area15, index 4. 200834743 bytes is 11 full parts (184549376) plus 16285367 bytes, a
		// remainder just under one more part.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area15";
		entry.areaId = 15;
		entry.version = 170104;
		entry.size = 200834743; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area15";
		entry.areaId = 15;
		entry.version = 160908;
		entry.size = 202491618; 
		entry.md5 = "fac17482d32fa60fbc36da3d7fdc5624";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area15";
		entry.areaId = 15;
		entry.version = 160702;
		entry.size = 202168288; 
		entry.md5 = "18dafdd8ca4c485f0433af181d36563e";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area15";
		entry.areaId = 15;
		entry.version = 160504;
		entry.size = 202335587; 
		entry.md5 = "e84b1c34dfce10e5f571b01b259c58ab";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area15";
		entry.areaId = 15;
		entry.version = 151201;
		entry.size = 188603877; 
		entry.md5 = "6588cc5d57caa9fb7b8ad149d39a810e";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area15";
		entry.areaId = 15;
		entry.version = 150501;
		entry.size = 183879810; 
		entry.md5 = "5855248a09888c69a99ed0457841b5d7";
		list.add(entry);
		
		areaMapsNew.add(list);

		// area 16; Etela-Suomi 1
		list = new ArrayList<MapEntry>(5);
	
		// area16, index 5. 204439817 bytes is 12 full parts (201326592) plus 3113225 bytes.
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area16";
		entry.areaId = 16;
		entry.version = 170104;
		entry.size = 204439817; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area16";
		entry.areaId = 16;
		entry.version = 160908;
		entry.size = 205360052; 
		entry.md5 = "a6f6cbc7303e6ad3f2f6d4e5ebc63ce5";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area16";
		entry.areaId = 16;
		entry.version = 160702;
		entry.size = 205294253; 
		entry.md5 = "243d607992e0865c0d458ecabe20798a";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area16";
		entry.areaId = 16;
		entry.version = 160504;
		entry.size = 205130961; 
		entry.md5 = "dd36b1a6d1255257289dd70224a37c88";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area16";
		entry.areaId = 16;
		entry.version = 151201;
		entry.size = 185445001; 
		entry.md5 = "3a43f9aece3403a6f504bffca1c442db";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area16";
		entry.areaId = 16;
		entry.version = 150501;
		entry.size = 177230830; 
		entry.md5 = "8e160a753920cd98e49319bed3d0d3f8";
		list.add(entry);
		
		areaMapsNew.add(list);

		// area 17; Etela-Suomi 2
		list = new ArrayList<MapEntry>(5);
		
		// area17, index 6, the last list and the one paired with area7.
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area17";
		entry.areaId = 17;
		entry.version = 170104;
		entry.size = 218240934; 
		entry.md5 = "";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area17";
		entry.areaId = 17;
		entry.version = 160908;
		entry.size = 219171080; 
		entry.md5 = "a6bb8925ce9ebe236a1e2bad49d4f113";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area17";
		entry.areaId = 17;
		entry.version = 160702;
		entry.size = 219002693; 
		entry.md5 = "c12bde165884937e9d5706bb6cd30873";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area17";
		entry.areaId = 17;
		entry.version = 160504;
		entry.size = 219428859; 
		entry.md5 = "06f8e2105227061ad48c6dbd824f0e4e";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area17";
		entry.areaId = 17;
		entry.version = 151201;
		entry.size = 192141857; 
		entry.md5 = "e150ef8eba90ee150f42f5121ab61337";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area17";
		entry.areaId = 17;
		entry.version = 150501;
		entry.size = 181162403; 
		entry.md5 = "78eeba8d3994e03c2f2cacddd33df005";
		list.add(entry);
		
		// After this add the catalogue holds seven lists, matching the seven that populateAreaMaps
		// adds.
		areaMapsNew.add(list);
	}
	
	/**
	 * Builds one inner list with six graph200 versions and adds it as the only element of
	 * routingGraphs.
	 */
	private static void populateRoutingGraphs()
	{
		ArrayList<MapEntry> list;
		MapEntry entry;
		
		list = new ArrayList<MapEntry>(6);

		// Newest graph: file graph200_170104.bin. 174457694 bytes is 10 full parts plus 6685534
		// bytes.
		entry = new MapEntry();
		entry.name = "Reititysgraafi";
		entry.areaCode = "graph200";
		entry.areaId = 200;
		entry.version = 170104;
		entry.size = 174457694;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Reititysgraafi";
		entry.areaCode = "graph200";
		entry.areaId = 200;
		entry.version = 160908;
		entry.size = 174054202;
		entry.md5 = "3a60fb73561fca2ca3036f55e6e639c8";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Reititysgraafi";
		entry.areaCode = "graph200";
		entry.areaId = 200;
		entry.version = 160702;
		entry.size = 173957900;
		entry.md5 = "95ec05aa747fe86d735d6419fe363ebe";
		list.add(entry);

		// Versions still descend here, with 160607 between 160702 and 160504, so index 0 stays the
		// highest.
		entry = new MapEntry();
		entry.name = "Reititysgraafi";
		entry.areaCode = "graph200";
		entry.areaId = 200;
		entry.version = 160607;
		entry.size = 174100440;
		entry.md5 = "1cef6db0c964c0559673291e801ea811";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Reititysgraafi";
		entry.areaCode = "graph200";
		entry.areaId = 200;
		entry.version = 160504;
		entry.size = 165727464;
		entry.md5 = "4ca7a5489f1bc52de7fb8247f7d43c51";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Reititysgraafi";
		entry.areaCode = "graph200";
		entry.areaId = 200;
		entry.version = 151204;
		entry.size = 165446198;
		entry.md5 = "114b22eb79b02d443a788bda660dfb75";
		list.add(entry);
		
		// Only one add, so getRoutingGraphs().size() is 1.
		routingGraphs.add(list);
	}
	
	/**
	 * Fills areaMaps with areas 1 to 7, each with eight versions from 170104 down to 150319. The
	 * index order must stay aligned with populateAreaMapsNew, because getCombinedMaps pairs lists
	 * by position.
	 */
	private static void populateAreaMaps()
	{
		ArrayList<MapEntry> list;
		MapEntry entry;
		
		// Lappi 1
		list = new ArrayList<MapEntry>(7);

		// 1381667486 bytes is 82 full parts (1375731712) plus 5935774 bytes. A complete file
		// therefore spans 83 parts, and countParts reports 1 to 82 for partial files.
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 170104;
		entry.size = 1381667486;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 160908;
		entry.size = 1389085607;
		entry.md5 = "ceb4b5a13100ea3a7ed73e58ea765c68";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 160702;
		entry.size = 1389093552;
		entry.md5 = "a8c8807353b80cad9cc0c011d322d0cf";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 160507;
		entry.size = 1389266801;
		entry.md5 = "d45222a1dfa82bdc16eb101e424206d0";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 151201;
		entry.size = 1393357083;
		entry.md5 = "a4a62c759bdcc2302d34e705e1299795";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 150714;
		entry.size = 1385120716;
		entry.md5 = "2954d691defbe5cdaf459cd1af1b1544";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 150501;
		entry.size = 1382315079;
		entry.md5 = "93df0f9e2a294fe1162eaef2f7fd0785";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "area1";
		entry.areaId = 1;
		entry.version = 150319;
		entry.size = 1378469854;
		entry.md5 = "4efec03d42a2f07baaca6ace6ccde878";
		list.add(entry);

		// Area 1 at index 0, paired in getCombinedMaps with area 11.
		areaMaps.add(list);

		// Lappi 2
		list = new ArrayList<MapEntry>(7);

		// area2, index 1. Its file names take the form "area2_<version>.bin", which is distinct
		// from area12's.
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 170104;
		entry.size = 1091892124;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 160908;
		entry.size = 1097043577;
		entry.md5 = "570f0425ee0ac9033da83d3417045ee5";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 160702;
		entry.size = 1094417870;
		entry.md5 = "2a8fb6d388d3868966dec37ec34e42ca";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 160507;
		entry.size = 1094008265;
		entry.md5 = "a014e7d9eb42a885edf57f6e99d701b1";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 151201;
		entry.size = 1099519759;
		entry.md5 = "0c6c1fb2957d92e088e55a9eb4111c72";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 150714;
		entry.size = 1084860324;
		entry.md5 = "2ccb7e245604d721e6d988440b429306";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 150501;
		entry.size = 1081655807;
		entry.md5 = "3919f858f6efb47e1d4e7bab8b978571";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "area2";
		entry.areaId = 2;
		entry.version = 150319;
		entry.size = 1075214564;
		entry.md5 = "504167e2dc076a61549907def5c63009";
		list.add(entry);

		areaMaps.add(list);

		// Keski-Suomi 1
		list = new ArrayList<MapEntry>(7);

		// area3, index 2. Sizes across its versions change by only a few megabytes, so each
		// entry's own size is what countParts must compare against.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 170104;
		entry.size = 1251705506;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 160908;
		entry.size = 1256844924;
		entry.md5 = "0d018db987eec09376379d5e4543a459";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 160702;
		entry.size = 1256707962;
		entry.md5 = "8f72b05bed327bc54def45b23b4c256f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 160507;
		entry.size = 1257100536;
		entry.md5 = "42b2e57d33e5e3aaeaec163224c3df4f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 151201;
		entry.size = 1252361864;
		entry.md5 = "7bfbbc27d141b7918628ce54e3963ede";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 150714;
		entry.size = 1242393712;
		entry.md5 = "10c538a9e80c8a40d609b8cb9fc91663";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 150501;
		entry.size = 1237773963;
		entry.md5 = "dce84a1cf300022fdbaf7f1d8a4f610e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "area3";
		entry.areaId = 3;
		entry.version = 150319;
		entry.size = 1227577244;
		entry.md5 = "049c3e3ff10267d844187c3efc3c28a5";
		list.add(entry);

		areaMaps.add(list);

		// Keski-Suomi 2
		list = new ArrayList<MapEntry>(7);

		// area4, index 3. 1041039359 bytes is 62 full parts (1040187392) plus only 851967 bytes,
		// so a file of exactly 1040187392 bytes returns 62.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 170104;
		entry.size = 1041039359;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 160908;
		entry.size = 1043802562;
		entry.md5 = "43234fd3d249e539643f25355890382d";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 160702;
		entry.size = 1043751213;
		entry.md5 = "c35507c8814de7c62c064726044bc4fd";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 160507;
		entry.size = 1043499342;
		entry.md5 = "10a5525aae89a3e474cb44704657f23e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 151201;
		entry.size = 1028688332;
		entry.md5 = "8c6757a269812eeff655cbc59181f0f3";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 150714;
		entry.size = 1026660838;
		entry.md5 = "8c52ed6e2056dde7c030f72785854359";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 150501;
		entry.size = 1021947112;
		entry.md5 = "fb7be1b435bd3dedd9bc9de8822bd067";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "area4";
		entry.areaId = 4;
		entry.version = 150319;
		entry.size = 1011877529;
		entry.md5 = "2c817267a616be22eee1a719137f5029";
		list.add(entry);

		areaMaps.add(list);

		// Keski-Suomi 3
		list = new ArrayList<MapEntry>(7);

		// area5, index 4, with the same eight version numbers as the other area lists.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 170104;
		entry.size = 1083845861;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 160908;
		entry.size = 1087588176;
		entry.md5 = "9f7b4d9ab39125220ce9a4a9766464fd";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 160702;
		entry.size = 1087077919;
		entry.md5 = "fd4e7283615a2b955f7dfdbc2163d984";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 160507;
		entry.size = 1087287252;
		entry.md5 = "ca96bfbde92fe950704b700db9d49dbd";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 151201;
		entry.size = 1075058214;
		entry.md5 = "cf291399a6992cf8170a789b4a6b07f1";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 150714;
		entry.size = 1071384943;
		entry.md5 = "86c7a9c3f1948648aff4a1edc0337be0";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 150501;
		entry.size = 1066578634;
		entry.md5 = "9b56402c7c51ff881b2f4c896543b7d0";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "area5";
		entry.areaId = 5;
		entry.version = 150319;
		entry.size = 1055025205;
		entry.md5 = "c37a66cc59f55ffdb30f20df45e6cabe";
		list.add(entry);

		areaMaps.add(list);

		// Etela-Suomi 1
		list = new ArrayList<MapEntry>(7);

		// area6, index 5. The display name is carried for showing only, since file names and URLs
		// use just areaCode and version.
		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 170104;
		entry.size = 1134296057;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 160908;
		entry.size = 1134262636;
		entry.md5 = "f687b9f5b671d913f8525ed98f976b53";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 160702;
		entry.size = 1135105869;
		entry.md5 = "aed4725d1140d91e70fe9d6f7c81d8dc";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 160507;
		entry.size = 1136394770;
		entry.md5 = "d1f85f105c3792b015e57d2d99935ea6";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 151201;
		entry.size = 1118072387;
		entry.md5 = "a41b07e6dcb92145d790a99f33d91044";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 150714;
		entry.size = 1117330729;
		entry.md5 = "3917bedb5c205e74b1f8574b38cca564";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 150501;
		entry.size = 1112844676;
		entry.md5 = "70defc20e91f973bb7ebd11178221adb";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "area6";
		entry.areaId = 6;
		entry.version = 150319;
		entry.size = 1102278799;
		entry.md5 = "c76b3f7397d0175f8cc0a781ed56b44f";
		list.add(entry);

		areaMaps.add(list);

		// Etela-Suomi 2
		list = new ArrayList<MapEntry>(7);

		// area7, index 6, the last list and the one paired with area17.
		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 170104;
		entry.size = 1194143564;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 160908;
		entry.size = 1194966109;
		entry.md5 = "99af4224d1aabf0217e519a3bbff4ed5";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 160702;
		entry.size = 1195569702;
		entry.md5 = "1f776ad798bdf95a86796ab656e30480";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 160507;
		entry.size = 1197752239;
		entry.md5 = "19d138ac5bef8ec6183037046aa0b85a";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 151201;
		entry.size = 1171396023;
		entry.md5 = "0f70154e194edb9149a4b6a744f15cbb";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 150714; 
		entry.size = 1169323495;
		entry.md5 = "59ca6f1bdc24c024004e0b627252e586";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etelä-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 150501;
		entry.size = 1165093090;
		entry.md5 = "e7a4071c167ac6d7f82d5fccfad623ef";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "area7";
		entry.areaId = 7;
		entry.version = 150319;
		entry.size = 1156755992;
		entry.md5 = "f5df32f8f506970a8f6df4c0fe481135";
		list.add(entry);

		// Seven lists in total, equal to the count in areaMapsNew, which getCombinedMaps relies
		// on.
		areaMaps.add(list);
	}
	
	private static void populateSeaMaps()
	{
		// Builds a single list of eight area20 versions from 170104 down to 150501 and adds it as
		// the only element of seaMaps.
		ArrayList<MapEntry> list;
		MapEntry entry;
		
		list = new ArrayList<MapEntry>(7);

		// 368809622 bytes is 21 full parts (352321536) plus 16488086 bytes.
		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 170104;
		entry.size = 368809622;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 160908;
		entry.size = 365690710;
		entry.md5 = "94eabeb3c2b39698a41113a72c63db1f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 160702;
		entry.size = 362180998;
		entry.md5 = "e34e870273661fb1c89f78984f18be98";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 160504;
		entry.size = 356313568;
		entry.md5 = "250694f77891bbf3ef637409596d0234";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 151201;
		entry.size = 330504215;
		entry.md5 = "84385f302daf579997fdefcf852961cc";
		list.add(entry);

		// At 379439905 bytes this version is larger than every newer one, so sizes do not grow
		// with version and each entry's own size must be used.
		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 150727;
		entry.size = 379439905;
		entry.md5 = "86ac3f6bbceaa2445de235df02ba0aa8";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 150619;
		entry.size = 354903660;
		entry.md5 = "2821cf533593db697073bf537332949a";
		list.add(entry);

		// Oldest entry, and the smallest at 247952356 bytes.
		entry = new MapEntry();
		entry.name = "Merikartta";
		entry.areaCode = "area20";
		entry.areaId = 20;
		entry.version = 150501;
		entry.size = 247952356;
		entry.md5 = "44d71217f0b0fbb92da5e3c9d48e3754";
		list.add(entry);

		seaMaps.add(list);
	}

	/**
	 * Type A: property maps of areas 51 - 57
	 */
	private static void populatePropertyMapsA()
	{
		// Seven lists with eight versions each, from 170104 down to 150501. In every area the four
		// newest entries also set date.
		ArrayList<MapEntry> list;
		MapEntry entry;
		
		// property51: Lappi 1
		list = new ArrayList<MapEntry>(7);

		// property51, index 0. 105727940 bytes is 6 full parts (100663296) plus 5064644 bytes.
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 105727940;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 99019814;
		entry.md5 = "90a64803327e224bfec09ed4fe2616d4";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 101753580;
		entry.md5 = "508df74ec0aa365ca5ce60e8d11c62d9";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 101738636;
		entry.md5 = "ca7449e68ea6829b51d66881b9d9d40d";
		list.add(entry);

		// From this entry down, date is not assigned, so it keeps the field's initial value.
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.version = 160511;
		entry.size = 100311028;
		entry.md5 = "b3be8e227aca548407021a1dd9bb85d7";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.version = 160507;
		entry.size = 80777632;
		entry.md5 = "1e53fa23865b2ffac45d166cd0143f95";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.version = 151201;
		entry.size = 67736023;
		entry.md5 = "f03a1c1f1713f797116803c17b1b0b50";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property51";
		entry.areaId = 51;
		entry.version = 150501;
		entry.size = 67666104;
		entry.md5 = "6f5d60a7b9b8c02a4b1d284034978532";
		list.add(entry);

		propertyMapsA.add(list);

		// property52: Lappi 2
		list = new ArrayList<MapEntry>(7);

		// property52. 210061197 bytes is 12 full parts (201326592) plus 8734605 bytes.
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 210061197;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 209660353;
		entry.md5 = "0bb6a14aa88dbb5693eea825d698295f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 200392832;
		entry.md5 = "a74ab9587f6d6bd993cf7f8df7f60e7c";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 200196411;
		entry.md5 = "a0cda02f47744adde9d6e444d9f4109e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.version = 160511;
		entry.size = 196476222;
		entry.md5 = "b640ece525f62d104532c87f88da5142";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.version = 160507;
		entry.size = 144015640;
		entry.md5 = "0d30eae5863c0bb52849f14769bc898b";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.version = 151201;
		entry.size = 109860065;
		entry.md5 = "732b1dc6a1195f768c72962448870e5f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property52";
		entry.areaId = 52;
		entry.version = 150501;
		entry.size = 109721722;
		entry.md5 = "d1bc6fa2f43f50bb5519413581bc60e5";
		list.add(entry);

		propertyMapsA.add(list);

		// property53: Keski-Suomi 1
		list = new ArrayList<MapEntry>(7);

		// property53, index 2. Like every property-A list, it follows the same version sequence as
		// property51.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 351781252;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 350603073;
		entry.md5 = "624a06adbba47213be97b2d5e2e281a9";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 329172000;
		entry.md5 = "c2be515bea28a9225b8685dfd34cf5f0";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 329014675;
		entry.md5 = "56c49589637220cc03ede7c007194db1";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.version = 160511;
		entry.size = 320615554;
		entry.md5 = "7cfb64d6af1450c3b0b507a3d25db984";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.version = 160507;
		entry.size = 202111256;
		entry.md5 = "75615bdd3d4bf95d66d2ebca81153208";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.version = 151201;
		entry.size = 125502983;
		entry.md5 = "4a7cf62a441886fdabb70c8c9effa342";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property53";
		entry.areaId = 53;
		entry.version = 150501;
		entry.size = 124903145;
		entry.md5 = "3730b7d8eb2e367676a1fa2f72fef75c";
		list.add(entry);

		propertyMapsA.add(list);
		
		// property54: Keski-Suomi 2
		list = new ArrayList<MapEntry>(7);

		// property54, index 3.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 398886332;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 398037130;
		entry.md5 = "0b86f47eda24614af2c11bce561247d5";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 373179808;
		entry.md5 = "f5baf3fc66879fed36da525541468b58";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 373008920;
		entry.md5 = "ff3e6df2f196b962443eaafbf7d84b58";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.version = 160511;
		entry.size = 363468534;
		entry.md5 = "00dd2d84680e160c8507548c9fdf2167";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.version = 160507;
		entry.size = 228003396;
		entry.md5 = "9cbbcbb496212ae07465c9ad36c46f9e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.version = 151201;
		entry.size = 140845089;
		entry.md5 = "37b0fc8d4728e1001391d6bf4ae16aec";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property54";
		entry.areaId = 54;
		entry.version = 150501;
		entry.size = 140655227;
		entry.md5 = "0325b4c5d3cf95cb3f8e91528a8f1735";
		list.add(entry);

		propertyMapsA.add(list);
		
		// property55: Keski-Suomi 3
		list = new ArrayList<MapEntry>(7);

		// property55, index 4. Its 150501 entry (157520981 bytes) is larger than its 151201 entry
		// (157104032), another case where size does not follow version.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 416146370;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 415292034;
		entry.md5 = "7d226de6eb9a5d90617f3109d303ce27";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 390757410;
		entry.md5 = "39a805380882d138a612eddbe9de1423";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 390604482;
		entry.md5 = "c4c8a8436f0668ce3783daba88e12210";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.version = 160511;
		entry.size = 381013737;
		entry.md5 = "af5a91010fcee0ea9ea03abe204fa96c";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.version = 160507;
		entry.size = 244780835;
		entry.md5 = "e9395135187c0b5fb99e88cb42e49ba6";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.version = 151201;
		entry.size = 157104032;
		entry.md5 = "c0458bc0fe2026ac926371e4659c6765";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property55";
		entry.areaId = 55;
		entry.version = 150501;
		entry.size = 157520981;
		entry.md5 = "90d8653bfa5277444ae3b21bcab093d3";
		list.add(entry);

		propertyMapsA.add(list);
		
		// property56: Etela-Suomi 1
		list = new ArrayList<MapEntry>(7);

		// property56, index 5. The display name is not used in any file name or URL.
		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 494939270;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 450389502;
		entry.md5 = "4e4a2053ceb9a2a4e069367f2f6a2a56";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 464080635;
		entry.md5 = "0f59b8aa55f8706a667a8b57152417a2";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 463899606;
		entry.md5 = "9849af6cbd8afbd7a236e57544b5bd38";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.version = 160511;
		entry.size = 451510801;
		entry.md5 = "cb9c1f2431670a6d669b7f9b4d6a7fdf";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.version = 160507;
		entry.size = 276591675;
		entry.md5 = "ca18a2f18683ee4511bff7f30c2ab130";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.version = 151201;
		entry.size = 164665130;
		entry.md5 = "371e1cb60bb13fc4d3501d6abb7e57fa";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 1";
		entry.areaCode = "property56";
		entry.areaId = 56;
		entry.version = 150501;
		entry.size = 164433806;
		entry.md5 = "cd01a3144e0e81e8ea1011ee028eecb2";
		list.add(entry);

		propertyMapsA.add(list);
		
		// property57: Etela-Suomi 2
		list = new ArrayList<MapEntry>(7);

		// property57, index 6. 604871747 bytes is 36 full parts (603979776) plus 891971 bytes.
		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.date = "04.01.2017";
		entry.version = 170104;
		entry.size = 604871747;
		entry.md5 = "";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.date = "12.09.2016";
		entry.version = 160912;
		entry.size = 603692760;
		entry.md5 = "9bb4d0cd55ef715fb3a931bea80969f3";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.date = "09.07.2016";
		entry.version = 160709;
		entry.size = 567896101;
		entry.md5 = "4d890883bed7a1fb3724d5d44ad3bb8e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.date = "17.06.2016";
		entry.version = 160617;
		entry.size = 567541096;
		entry.md5 = "2965da0852a4b5363fa7b44706c89828";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.version = 160511;
		entry.size = 551318931;
		entry.md5 = "4c8467210b264e79bb9dcc9e63ec6642";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.version = 160507;
		entry.size = 325183281;
		entry.md5 = "6072d7286ac582fb0cb517b6dd022dce";
		list.add(entry);
		
		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.version = 151201;
		entry.size = 182113464;
		entry.md5 = "a63139f00a9421d5d8145eb605b4ce5f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etel-Suomi 2";
		entry.areaCode = "property57";
		entry.areaId = 57;
		entry.version = 150501;
		entry.size = 178821746;
		entry.md5 = "d9e58ccdeb116fa5528f2fecfe0e2dea";
		list.add(entry);

		// Seven lists in total, for areas 51 to 57 at indices 0 to 6.
		propertyMapsA.add(list);
	}
	
	/**
	 * Type B: property maps of areas 61 - 67
	 */
	private static void populatePropertyMapsB()
	{
		// Seven lists, areas 61 to 67, each with four versions from 160512 down to 141218. None of
		// these entries sets date.
		ArrayList<MapEntry> list;
		MapEntry entry;
		
		// property61: Lappi 1
		list = new ArrayList<MapEntry>(4);

		// At 1578106 bytes this file is smaller than one 16 MiB part, so countParts can only
		// return -1, -2 or -3 for it and never a part count.
		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property61";
		entry.areaId = 61;
		entry.version = 160512;
		entry.size = 1578106;
		entry.md5 = "38b7ed0c82ede2d148f03ee11b275224";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property61";
		entry.areaId = 61;
		entry.version = 151201;
		entry.size = 1601061;
		entry.md5 = "9720a96f3fad67b026184a631f925fb7";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property61";
		entry.areaId = 61;
		entry.version = 150501;
		entry.size = 1599473;
		entry.md5 = "c57d82f086c3ef0abc48ae5d7815a251";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 1";
		entry.areaCode = "property61";
		entry.areaId = 61;
		entry.version = 141218;
		entry.size = 1567351;
		entry.md5 = "25f7f5443a0d2e3cc763d773d1cbdcbf";
		list.add(entry);

		propertyMapsB.add(list);
		
		// property62: Lappi 2
		list = new ArrayList<MapEntry>(4);

		// property62. 6487840 bytes is also below one part, so partial downloads of it always
		// report -3.
		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property62";
		entry.areaId = 62;
		entry.version = 160512;
		entry.size = 6487840;
		entry.md5 = "5ad055e8bfc0d1fcc7c258b39352853d";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property62";
		entry.areaId = 62;
		entry.version = 151201;
		entry.size = 6630091;
		entry.md5 = "d63b255581e1ec8d59263988ac3381e3";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property62";
		entry.areaId = 62;
		entry.version = 150501;
		entry.size = 6628503;
		entry.md5 = "5350fe63d5bd319207cdf1b2205e5372";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Lappi 2";
		entry.areaCode = "property62";
		entry.areaId = 62;
		entry.version = 141218;
		entry.size = 6538485;
		entry.md5 = "0dd6bbc902d026584f01ef95affb1243";
		list.add(entry);

		propertyMapsB.add(list);
		
		// property63: Keski-Suomi 1
		list = new ArrayList<MapEntry>(4);

		// property63. 29833963 bytes is 1 full part plus 13056747 bytes, so the only partial count
		// possible is 1.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property63";
		entry.areaId = 63;
		entry.version = 160512;
		entry.size = 29833963;
		entry.md5 = "99154e69f65730eb81409fd39014b17e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property63";
		entry.areaId = 63;
		entry.version = 151201;
		entry.size = 29505261;
		entry.md5 = "9d2e9ad8a2dbd7e50f80f76bc54f5c4a";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property63";
		entry.areaId = 63;
		entry.version = 150501;
		entry.size = 29503680;
		entry.md5 = "055663ce3609b3101d82fbc3caeaabd4";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 1";
		entry.areaCode = "property63";
		entry.areaId = 63;
		entry.version = 141218;
		entry.size = 29098339;
		entry.md5 = "9c0f701ee802661b5a60ae3f1a6e4167";
		list.add(entry);
		
		propertyMapsB.add(list);
		
		// property64: Keski-Suomi 2
		list = new ArrayList<MapEntry>(4);
   
		// property64. 40876479 bytes is 2 full parts (33554432) plus 7322047 bytes.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property64";
		entry.areaId = 64;
		entry.version = 160512;
		entry.size = 40876479;
		entry.md5 = "3bb2edfd664934c2064e027267c8fbb5";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property64";
		entry.areaId = 64;
		entry.version = 151201;
		entry.size = 40901417;
		entry.md5 = "954cfd41bf7d50635ff5b86b526ec5f8";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property64";
		entry.areaId = 64;
		entry.version = 150501;
		entry.size = 40899836;
		entry.md5 = "ebeb53ee14fff1d27d120a23d02117a5";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 2";
		entry.areaCode = "property64";
		entry.areaId = 64;
		entry.version = 141218;
		entry.size = 40611946;
		entry.md5 = "866ebd2d32e24b4b3291a6eb71ccbb37";
		list.add(entry);

		propertyMapsB.add(list);
		
		// property65: Keski-Suomi 3
		list = new ArrayList<MapEntry>(4);

		// property65. 36946759 bytes is 2 full parts plus 3392327 bytes.
		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property65";
		entry.areaId = 65;
		entry.version = 160512;
		entry.size = 36946759;
		entry.md5 = "0ce81c16e6a8e4ea9e53a8e01dbaa6f8";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property65";
		entry.areaId = 65;
		entry.version = 151201;
		entry.size = 37112280;
		entry.md5 = "aec08d29b51e271a6611496daf00358a";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property65";
		entry.areaId = 65;
		entry.version = 150501;
		entry.size = 37110692;
		entry.md5 = "8828df085b64fdb3cad414bd859d1e8a";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Keski-Suomi 3";
		entry.areaCode = "property65";
		entry.areaId = 65;
		entry.version = 141218;
		entry.size = 36655052;
		entry.md5 = "6d328fa9cfff312e5bdbfc948297d681";
		list.add(entry);

		propertyMapsB.add(list);
		
		// property66: Etela-Suomi 1
		list = new ArrayList<MapEntry>(4);

		// property66. 44658844 bytes is 2 full parts plus 11104412 bytes.
		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "property66";
		entry.areaId = 66;
		entry.version = 160512;
		entry.size = 44658844;
		entry.md5 = "24345c8625d08386ed6bafc1f871005f";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "property66";
		entry.areaId = 66;
		entry.version = 151201;
		entry.size = 44812724;
		entry.md5 = "34ddb2c1d3a02489b34bc8f2aab732ef";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "property66";
		entry.areaId = 66;
		entry.version = 150501;
		entry.size = 44811136;
		entry.md5 = "c7362576e8b170305133b528ffaa5409";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 1";
		entry.areaCode = "property66";
		entry.areaId = 66;
		entry.version = 141218;
		entry.size = 44523624;
		entry.md5 = "8f95b5d090fe30c352e319dc1a5ef395";
		list.add(entry);

		propertyMapsB.add(list);
		
		// property67: Etela-Suomi 2
		list = new ArrayList<MapEntry>(4);

		// property67. 52530206 bytes is 3 full parts (50331648) plus 2198558 bytes.
		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "property67";
		entry.areaId = 67;
		entry.version = 160512;
		entry.size = 52530206;
		entry.md5 = "86fef45c470581f18af68f235a83e626";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "property67";
		entry.areaId = 67;
		entry.version = 151201;
		entry.size = 51907080;
		entry.md5 = "63b635c147dd693f610d1a84f49651fb";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "property67";
		entry.areaId = 67;
		entry.version = 150501;
		entry.size = 51905499;
		entry.md5 = "7441e8125eb6ed86afaa318445a1929e";
		list.add(entry);

		entry = new MapEntry();
		entry.name = "Etela-Suomi 2";
		entry.areaCode = "property67";
		entry.areaId = 67;
		entry.version = 141218;
		entry.size = 51698708;
		entry.md5 = "e3e76c9e6f6dda9b561c76e4d126d941";
		list.add(entry);

		// Completes the seven lists, with areas 61 to 67 at indices 0 to 6.
		propertyMapsB.add(list);
	}
}
