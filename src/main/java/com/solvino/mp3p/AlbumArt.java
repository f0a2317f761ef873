package com.solvino.mp3p;

/**
 * What Mp3Comm.hashMap keeps for an album: its artist.
 */
public class AlbumArt {
	private String artist;

	AlbumArt(String artist) {
		this.artist = artist;
	}

	public String getArtist() {
		return artist;
	}
}
