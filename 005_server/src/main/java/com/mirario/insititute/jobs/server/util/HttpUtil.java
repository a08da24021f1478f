package com.mirario.insititute.jobs.server.util;

import com.mirario.insititute.jobs.nwpu.esb.utils.HttpUtils;

/** The jobs server's HTTP helper under the name RestUtil uses. */
public class HttpUtil extends HttpUtils {
}
