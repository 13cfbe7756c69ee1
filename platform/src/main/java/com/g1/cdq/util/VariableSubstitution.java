package com.g1.cdq.util;

public final class VariableSubstitution {
}
