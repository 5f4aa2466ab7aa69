// Lets the page install as an app; every request goes to the TV as it is.
self.addEventListener('fetch', function () {});
