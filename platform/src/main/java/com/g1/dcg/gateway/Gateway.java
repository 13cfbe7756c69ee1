package com.g1.dcg.gateway;

public interface Gateway {
}
