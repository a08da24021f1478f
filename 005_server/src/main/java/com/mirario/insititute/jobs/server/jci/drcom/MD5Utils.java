package com.mirario.insititute.jobs.server.jci.drcom;

/** The server's MD5 helper under the name the Dr.COM job uses. */
public class MD5Utils extends com.mirario.insititute.jobs.server.util.MD5Utils {
}
