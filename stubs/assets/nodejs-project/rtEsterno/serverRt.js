// Stand-in for the app's Node.js server, which is not in the project: an http server on
// 127.0.0.1 at the port in MELRIZO_PEM_PORTA_VENDITA, answering GET / with a page that lists the
// MELRIZO_* variables it received.
const http = require('http');

const esc = (s) => s.replace(/&/g, '&amp;').replace(/</g, '&lt;');

http.createServer((richiesta, risposta) => {
    if (richiesta.method !== 'GET' || richiesta.url !== '/') {
        risposta.writeHead(404);
        return risposta.end();
    }
    const voci = Object.keys(process.env).filter((k) => k.startsWith('MELRIZO_')).sort()
        .map((k) => `<li>${k}=${esc(process.env[k])}</li>`).join('\n');
    risposta.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    risposta.end(`<!DOCTYPE html>\n<html><head><title>MelriZo PEM</title></head><body>\n<ul>\n${voci}\n</ul>\n</body></html>\n`);
}).listen(Number(process.env.MELRIZO_PEM_PORTA_VENDITA), '127.0.0.1');
