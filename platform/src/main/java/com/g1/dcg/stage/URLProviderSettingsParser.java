package com.g1.dcg.stage;

public class URLProviderSettingsParser {
}
