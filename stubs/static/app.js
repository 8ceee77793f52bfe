window.stubSiteScript = true;
