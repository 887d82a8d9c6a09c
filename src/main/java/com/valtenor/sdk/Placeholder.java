package com.valtenor.sdk;

// Intentionally empty.
class Placeholder {
}
