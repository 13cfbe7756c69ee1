package com.pb.spectrum.platform.server.transaction.api.bundle;

public class ResourceBundle {
}
