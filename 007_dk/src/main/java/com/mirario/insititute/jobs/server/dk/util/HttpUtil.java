package com.mirario.insititute.jobs.server.dk.util;

import com.mirario.insititute.jobs.nwpu.esb.utils.HttpUtils;

/** The jobs server's HTTP helper under the name the dk remotes use. */
public class HttpUtil extends HttpUtils {
}
