// Stand-in for the Firebase realtime database: firebase-server speaks the Firebase client's
// protocol on localhost:9000 (the pom's firebase.url) and, with rest on, answers GET /<path>.json.
const FirebaseServer = require('firebase-server');
new FirebaseServer({port: 9000, rest: true}, 'localhost:9000');
