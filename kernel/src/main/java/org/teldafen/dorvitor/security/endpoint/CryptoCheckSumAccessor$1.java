package org.teldafen.dorvitor.security.endpoint;
