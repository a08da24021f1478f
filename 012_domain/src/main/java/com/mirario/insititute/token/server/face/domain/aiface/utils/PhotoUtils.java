package com.mirario.insititute.token.server.face.domain.aiface.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The photosign the AIFACE server checks a photo upload against: the MD5 digest (hex) of the photo
 * file.
 */
public class PhotoUtils {

	public static String getPhotoSign(File photoFile) throws IOException {
		// Reads the whole file into memory. The sign is 32 lower-case hex characters.
		return DigestUtils.md5Hex(Files.readAllBytes(photoFile.toPath()));
	}

}
