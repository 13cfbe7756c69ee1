package com.pb.spectrum.platform.server.common.locale;

public class LocaleUtil {
}
