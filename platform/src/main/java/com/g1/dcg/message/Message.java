package com.g1.dcg.message;

public interface Message {
}
