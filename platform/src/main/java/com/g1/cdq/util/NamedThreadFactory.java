package com.g1.cdq.util;

public class NamedThreadFactory {
}
