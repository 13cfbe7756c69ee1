package com.pb.spectrum.api.persistence.lock;

public interface LockFactory {
}
