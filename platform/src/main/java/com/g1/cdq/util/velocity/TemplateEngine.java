package com.g1.cdq.util.velocity;

public class TemplateEngine {
}
