/*
 * Holds one asset's module, file name, size, expected SHA-1 hex hash and GZip flag, plus the check
 * position and changed flag that AssetsChecker fills in.
 */
package com.rendatix.sg;

class AssetInfo{
	String fileName;
	int	fileSize;
	String fileHash;
	String modName;
	boolean isGZip=false;
	int current;
	boolean isChange=false;

	public AssetInfo(String modName,String fileName, int fileSize, String fileHash,boolean isGZip) {
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileHash = fileHash;
		this.modName=modName;
		this.isGZip=isGZip;
	}
};
