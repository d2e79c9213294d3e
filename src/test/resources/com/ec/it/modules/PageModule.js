var form = {title: 'page'};
